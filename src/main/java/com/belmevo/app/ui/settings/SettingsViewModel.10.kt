package com.belmevo.app.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.local.PreferencesManager
import com.belmevo.app.data.model.PendingUnbind
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.data.remote.SupabaseAuth
import com.belmevo.app.util.L10n
import com.belmevo.app.websocket.UnifiedWSManager
import java.time.Instant
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class SettingsViewModel(
    internal val auth: SupabaseAuth,
    internal val api: QuanemexCloudAPI,
    private val prefs: PreferencesManager,
    private val wsManager: UnifiedWSManager,
    internal val lastKnown: SettingsLastKnownCache
) : ViewModel() {
    // Declared before `hasHardware` because hasHardware reads both of them.
    val isLoggedIn: StateFlow<Boolean> = auth.session
        .map { it != null && !it.accessToken.isNullOrEmpty() }
        .stateIn(viewModelScope, SharingStarted.Eagerly, auth.isLoggedIn())

    /**
     * The placeholder "" matches none of the modes, so until prefs emit, hasHardware depends on
     * login alone.
     */
    val connectionMode: StateFlow<String> = prefs.connectionMode
        .stateIn(viewModelScope, SharingStarted.Eagerly, "")

    /**
     * The initial value repeats the combine logic on the current values, so hasHardware is correct
     * before combine first emits. The two mode sets must stay identical.
     */
    val hasHardware: StateFlow<Boolean> = combine(isLoggedIn, connectionMode) { loggedIn, mode ->
        loggedIn || mode in setOf("myopenclaw", "myhermes", "myollama", "custom")
    }.stateIn(viewModelScope, SharingStarted.Eagerly,
        isLoggedIn.value || connectionMode.value in setOf("myopenclaw", "myhermes", "myollama", "custom"))

    // ── Ring V0: pre-order state ─────────────────────────────────────
    // Refreshed by [loadRingPreorderStatus] and set after a successful pre-order.
    internal val _ringPreordered = MutableStateFlow(false)
    val ringPreordered: StateFlow<Boolean> = _ringPreordered

    // True while the "立即下单" pre-order request is in flight.
    private val _ringPreorderBusy = MutableStateFlow(false)
    val ringPreorderBusy: StateFlow<Boolean> = _ringPreorderBusy

    // One-shot alert on preorder result (Done / Again / Failed). replay=0 so a
    // recreated collector never replays a stale alert on rotation.
    private val _ringPreorderAlert = MutableSharedFlow<RingPreorderAlert>(replay = 0)
    val ringPreorderAlert: SharedFlow<RingPreorderAlert> = _ringPreorderAlert

    // One-shot "user wants to log in" signal, emitted when a logged-out user
    // taps 立即下单. replay=0 so a recreated collector never re-fires it.
    private val _loginRequest = MutableSharedFlow<Unit>(replay = 0)
    val loginRequest: SharedFlow<Unit> = _loginRequest

    // ── Pending unbinds (GET /v1/unbind/pending) ──
    // Pending unbinds as last returned by the server.
    private val _pendingUnbinds = MutableStateFlow<List<PendingUnbind>>(emptyList())
    val pendingUnbinds: StateFlow<List<PendingUnbind>> = _pendingUnbinds

    // True while an unbind request is in flight; guards against a double submit.
    private val _unbindBusy = MutableStateFlow(false)
    val unbindBusy: StateFlow<Boolean> = _unbindBusy

    // Transient unbind failure; null = no error. Cleared on next attempt.
    private val _unbindError = MutableStateFlow<String?>(null)
    val unbindError: StateFlow<String?> = _unbindError

    // Transient "{传输标签}已恢复" toast when a pending unbind was restored.
    // Fire-and-forget one-shot (SharedFlow, replay=0) — a recreated collector
    // never replays a stale toast after rotation.
    internal val _restoreToast = MutableSharedFlow<String>(replay = 0)
    val restoreToast: SharedFlow<String> = _restoreToast

    fun submitAppeal(onResult: (Result<String>) -> Unit) {
        viewModelScope.launch {
            val result = try {
                Result.success(api.submitAppeal().first)
            } catch (e: Exception) {
                Result.failure(e)
            }
            // Failures reach the caller as Result.failure and are never thrown. Only the first
            // component of submitAppeal's result is passed on.
            onResult(result)
        }
    }

    /** Re-fetch the pending unbind list. After the first load, an entry that was
     *  pending before but is missing from the fresh list while its purge time was
     *  still in the future is treated as restored, and one generic restore toast
     *  is shown. A failed fetch keeps the current list. */
    fun refreshPendingUnbinds() {
        viewModelScope.launch {
            // Any failure, cancellation included, returns before touching state, so the list and
            // the first-load flag stay as they were. The next successful fetch is then still
            // treated as the baseline.
            val fresh = try { api.getUnbindPending() } catch (e: Throwable) { return@launch }
            val prev = _pendingUnbinds.value
            // The list is replaced before the baseline check, so the first load still fills the
            // banner.
            _pendingUnbinds.value = fresh
            // First fetch: treat any initially-present pending entry as the
            // baseline, not a restore. Subsequent fetches diff normally.
            if (!pendingUnbindsLoadedOnce) {
                pendingUnbindsLoadedOnce = true
                return@launch
            }
            // Entries are matched on (mode, instanceRef) alone. A changed purge time on the same
            // key is not a restore.
            val freshKeys = fresh.map { it.mode to it.instanceRef }.toSet()
            // One match is enough because only a single generic toast is shown. An entry whose
            // purge time has passed, or cannot be parsed, counts as purged rather than restored.
            val restored = prev.firstOrNull {
                (it.mode to it.instanceRef) !in freshKeys &&
                    try { Instant.parse(it.purgeAfter).isAfter(Instant.now()) }
                    catch (e: Throwable) { false }
            }
            if (restored != null) {
                _restoreToast.tryEmit(L10n.unbindRestoredGeneric)
            }
        }
    }

    // Guards the first `refreshPendingUnbinds()` call from treating a pre-existing
    // pending entry as a "just vanished" restore.
    private var pendingUnbindsLoadedOnce = false

    /** Unbind a mode, optionally a specific instance. On success: forget the
     *  optional WS session for relay/hermes, refresh the pending list, reset the
     *  connection mode to "cloud" if it pointed at the unbound mode (not for
     *  fastclaw), clear the busy flag and call [onDone]. On any failure
     *  `_unbindError` is set instead and [onDone] is not called. */
    fun unbindMode(mode: String, instanceId: String? = null, onDone: () -> Unit = {}) {
        // A call made while another unbind is in flight returns silently, and its onDone is never
        // called.
        if (_unbindBusy.value) return
        _unbindBusy.value = true
        _unbindError.value = null
        viewModelScope.launch {
            try {
                api.unbindMode(mode, instanceId)
                // Clear the per-mode WS session for optional remote modes
                // (hermes/relay).
                if (mode == "relay" || mode == "hermes") wsManager.forgetOptionalWSMode(mode)
                // Refresh the pending list so the banner reflects the new state.
                refreshPendingUnbinds()
                // Clear conn mode pointer if it was pointing here.
                val modeKey = when (mode) {
                    "fastclaw" -> "cloud"
                    "relay" -> "myopenclaw"
                    "hermes" -> "myhermes"
                    else -> mode
                }
                // "fastclaw" maps to "cloud", which is already the fallback, so there is nothing
                // to reset.
                if (mode != "fastclaw") {
                    val current = prefs.connectionMode.first()
                    if (current == modeKey) setConnectionMode("cloud")
                }
                // refreshPendingUnbinds only launches its own coroutine, so the pending list may
                // update after onDone has run.
                _unbindBusy.value = false
                // onDone runs inside the try, so an exception it throws is reported as an unbind
                // failure.
                onDone()
            } catch (e: Exception) {
                _unbindError.value = L10n.unbindFailed
                _unbindBusy.value = false
            }
        }
    }

    fun clearUnbindError() {
        _unbindError.value = null
    }

    /** Fetch the ring pre-order status for the logged-in user and reflect it
     *  locally. Best-effort: on failure the current value is kept. Does nothing
     *  when logged out. */
    fun loadRingPreorderStatus() {
        if (!auth.isLoggedIn()) return
        // The user id is captured before the request, so the cache entry goes to the account that
        // asked even if the session changes meanwhile.
        val currentUserId = auth.currentUserId
        viewModelScope.launch {
            try {
                val preordered = api.ringPreorderStatus()
                _ringPreordered.value = preordered
                // Without a user id the value is shown but not cached.
                if (currentUserId != null) lastKnown.saveRingPreordered(currentUserId, preordered)
            } catch (e: Exception) {
                // Keep the current value.
            }
        }
    }

    /**
     * Handles the "立即下单" tap:
     *
     *  - [RingOrderNowAction.RequestLogin]     -> emit a login request.
     *  - [RingOrderNowAction.ShowAlreadyAlert] -> show the "again" alert.
     *  - [RingOrderNowAction.Submit]           -> send the pre-order and show the result alert.
     *  - [RingOrderNowAction.Ignore]           -> nothing.
     */
    fun handleOrderNow() {
        when (ringOrderNowAction(
            auth.isLoggedIn(),
            _ringPreordered.value,
            _ringPreorderBusy.value
        )) {
            RingOrderNowAction.RequestLogin -> { _loginRequest.tryEmit(Unit) }
            RingOrderNowAction.ShowAlreadyAlert -> { _ringPreorderAlert.tryEmit(RingPreorderAlert.Again) }
            RingOrderNowAction.Submit -> {
                // Busy is set before launching, so the next handleOrderNow call already sees busy
                // = true.
                _ringPreorderBusy.value = true
                viewModelScope.launch {
                    try {
                        val r = api.ringPreorder("android")
                        // Both a new and an existing pre-order mean the ring is pre-ordered.
                        // r.already only chooses which alert is shown.
                        _ringPreordered.value = true
                        auth.currentUserId?.let { lastKnown.saveRingPreordered(it, true) }
                        _ringPreorderAlert.tryEmit(
                            if (r.already) RingPreorderAlert.Again else RingPreorderAlert.Done(r.email)
                        )
                    } catch (e: Exception) {
                        _ringPreorderAlert.tryEmit(RingPreorderAlert.Failed)
                    } finally {
                        // Busy is cleared on success and on failure alike.
                        _ringPreorderBusy.value = false
                    }
                }
            }
            RingOrderNowAction.Ignore -> { /* no-op */ }
        }
    }

    private companion object
}
