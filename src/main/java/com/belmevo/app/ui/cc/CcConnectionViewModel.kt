/*
 * Keeps the Claude Code ("cc") session list, the open session, and the loading and error state for
 * the current account and work device, and passes the presence store's state through to the UI.
 * The init block wires collectors for several flows. Work-device selection changes close the open
 * session, display-mode changes call enter or exit, and open requests or current-key changes pick
 * which session is open. Every list load goes through adoptCurrentAccountCache first, so cached
 * sessions always match the account and work namespace being loaded. Results are applied only when
 * the refresh generation, account and work context still match those read before the request.
 */
package com.belmevo.app.ui.cc

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.local.AgentRailRoster
import com.belmevo.app.data.local.AgentWorkDeviceStore
import com.belmevo.app.data.model.AgentWorkContext
import com.belmevo.app.data.model.CCSession
import com.belmevo.app.data.remote.QuanemexCloudAPI
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlin.text.contains
import kotlin.text.substringAfterLast

/**
 * Hilt injects every dependency, and entryBus is only used once, in init, to collect enter
 * requests.
 */
@HiltViewModel
class CcConnectionViewModel @Inject constructor(
    internal val api: QuanemexCloudAPI,
    internal val presenceStore: CcPresenceStore,
    internal val listSync: CCSessionListSync,
    internal val agentDisplayMode: AgentDisplayMode,
    entryBus: CcEntryBus,
) : ViewModel() {

    val workSelection: StateFlow<AgentWorkDeviceStore.Selection> = api.workDevices.state
    val workRoster: StateFlow<AgentRailRoster> = api.workDevices.railRoster

    /**
     * Cache namespace of the work context the list belongs to; adoptCurrentAccountCache compares
     * it, together with sessionsNamespace, to detect a switch.
     */
    private var workNamespace = workContext()?.cacheNamespace

    /**
     * Starts active when the display mode is already "claudecode", in which case init begins list
     * sync and loads the list.
     */
    internal val _active = MutableStateFlow(agentDisplayMode.mode.value == "claudecode")
    val active: StateFlow<Boolean> = _active.asStateFlow()
    val bridgeOnline = presenceStore.bridgeOnline
    val probeReachedServer = presenceStore.probeReachedServer
    val lastCloudOnline = presenceStore.lastAnswer
    val lastPresenceAnswer = presenceStore.lastAnswer
    val presenceSnapshot = presenceStore.snapshot
    val bridgeInfo = presenceStore.bridgeInfo

    // Bumped on every list refresh so stale results are dropped.
    private var listRefreshGeneration = 0
    private val cachedSessions = api.cachedCCSessions(context = workContext())
    /**
     * Account id the current list belongs to; it is compared with the live account to decide when
     * to swap in another account's cache.
     */
    private var sessionsNamespace = api.currentUserIdForStorage()
    internal val _sessions = MutableStateFlow(cachedSessions?.first ?: emptyList())
    val sessions: StateFlow<List<CCSession>> = _sessions.asStateFlow()
    internal val _openSession = MutableStateFlow<CCSession?>(null)
    val openSession: StateFlow<CCSession?> = _openSession.asStateFlow()
    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()
    /**
     * Set when a refresh fails with a message containing "work_bridge_changed". While it is true,
     * the tick, open-request and current-key collectors do nothing, and needsWorkDevice returns
     * true.
     */
    internal var workBridgeChanged: Boolean = false
    internal val _sessionLoadError = MutableStateFlow<String?>(null)
    val sessionLoadError: StateFlow<String?> = _sessionLoadError.asStateFlow()
    // A forced refresh in flight is shared by callers for the same account.
    private var forcedRefresh: Deferred<Boolean>? = null
    private var forcedRefreshAccount: String? = null

    init {
        viewModelScope.launch {
            // distinctUntilChanged keeps repeated equal selections from closing the open session
            // again.
            workSelection
                .map { it }
                .distinctUntilChanged()
                .collect {
                    _openSession.value = null
                    // adoptCurrentAccountCache swaps the list only when the account or namespace
                    // differs from the stored one.
                    if (workNamespace != null) {
                        adoptCurrentAccountCache()
                    }
                    if (workContext() != null) {
                        // A selection arriving after a bridge-change failure counts as recovery:
                        // it clears the flag and error, reloads the list and probes presence.
                        val recovered = workBridgeChanged
                        workBridgeChanged = false
                        if (recovered) {
                            _sessionLoadError.value = null
                            refreshSessions()
                            probe()
                        }
                    }
                }
        }
        if (_active.value) {
            listSync.begin()
            refreshSessions(selectDefaultIfNone = true)
        }
        viewModelScope.launch { collectEnterRequests(entryBus, this@CcConnectionViewModel) }
        viewModelScope.launch {
            listSync.tick.collect {
                // Polling only retries when the last list load failed for the current context, so
                // a healthy list is not refetched on every tick.
                if (_active.value && !workBridgeChanged && api.currentCCSessionListLoadFailed(workContext())) {
                    refreshSessions()
                }
            }
        }
        viewModelScope.launch {
            // Each takeover request is consumed once read, so the next one is seen too.
            listSync.bridgePending.collect(BridgePendingCollector(this@CcConnectionViewModel))
        }
        viewModelScope.launch {
            agentDisplayMode.openRequests.flow("cc").collect { request ->
                if (request != null && _active.value && _openSession.value?.key != request.key && !workBridgeChanged) {
                    reloadSessionsLive()
                }
            }
        }
        // A request to open one session (a push's link, the focus hint's Switch) opens it here once
        // Claude Code is entered, since entering may adopt the work device's cache and close the
        // open session.
        viewModelScope.launch {
            // Emits the pending request only while active and null otherwise, so a request made
            // before entering is acted on once entering finishes.
            combine(agentDisplayMode.openRequests.flow("cc"), _active) { request, active -> request?.takeIf { active } }
                .collect(OpenRequestCollector(this@CcConnectionViewModel))
        }
        viewModelScope.launch {
            agentDisplayMode.currentKey("cc").collect { key ->
                if (!_active.value || key == _openSession.value?.key || workBridgeChanged) return@collect
                val fresh = key?.let { api.ccSession(it) }
                // The key is checked again after the lookup because the open session may have
                // changed while it was loading.
                if (fresh != null && fresh.key == key && _openSession.value?.key != key) {
                    _openSession.value = fresh
                }
            }
        }
        viewModelScope.launch {
            // Each newly opened session is replaced by a fresh copy from the api, but only if the
            // same key is still open when the lookup returns.
            openSession.collect { session ->
                if (session == null || !_active.value) return@collect
                val fresh = api.ccSession(session.key)
                if (_openSession.value?.key == session.key && fresh != null && fresh.key == session.key) {
                    _openSession.value = fresh
                }
            }
        }
        viewModelScope.launch {
            // Keeps active in step with the display mode; the guards stop enter or exit from
            // running twice for one mode.
            agentDisplayMode.mode.collect { mode ->
                if (mode == "claudecode" && !_active.value) {
                    enter()
                } else if (mode != "claudecode" && _active.value) {
                    exit()
                }
            }
        }
    }

    /**
     * Cancellation is rethrown so the scope can still cancel. Any other failure shows the work
     * load error without the bridge-changed flag.
     */
    fun retryWorkConnection() {
        viewModelScope.launch {
            try {
                api.refreshWorkConnections()
                workBridgeChanged = false
                refreshSessions(forceSync = true)
                probe()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                _sessionLoadError.value = workLoadError(false)
            }
        }
    }

    /**
     * True when no cc work context is selected, or when the selected one was reported as changed.
     */
    fun needsWorkDevice(): Boolean = workContext() == null || workBridgeChanged

    fun workContext(): AgentWorkContext? = api.workDevices.context("cc")

    /**
     * A ticket is taken before the request, and the context is checked before and after it. If the
     * device changed in between (api.workDevices.current(ticket) is false, or the context
     * differs), the listing is discarded by throwing CancellationException.
     */
    suspend fun listWorkDirectory(path: String, context: AgentWorkContext): QuanemexCloudAPI.CCDirListing {
        val ticket = api.workDevices.ticket()
        if (context != workContext()) throw CancellationException()
        val listing = api.ccListDir(path, "cc", context.workDeviceId)
        // Drop the listing if the work device changed while it was loading.
        if (
            !api.workDevices.current(ticket) ||
            context != workContext()
        ) {
            throw CancellationException()
        }
        return listing
    }

    fun selectWorkDevice(context: AgentWorkContext) {
        // Ignores contexts for other engines and selections the store rejects. Otherwise it clears
        // the error state, swaps to the new namespace's cache and forces a full sync.
        if (context.engine != "cc" || !api.workDevices.select(context)) return
        workBridgeChanged = false
        _sessionLoadError.value = null
        adoptCurrentAccountCache()
        refreshSessions(forceSync = true)
        probe()
    }

    fun observePresence(owner: Any, visible: Boolean) = presenceStore.observe(owner, visible)

    fun pollStatus() = probe()

    fun probe() = presenceStore.refresh()

    /**
     * pollStatus, probe and probeWithRetry all call presenceStore.refresh once.
     */
    fun probeWithRetry() = presenceStore.refresh()

    /**
     * Only an explicit false counts as offline, so a null (unknown) presence reads as not offline.
     */
    fun hop2ConfirmedOffline(): Boolean = presenceStore.online.value == false

    fun bridgeConfirmedOffline(): Boolean = hop2ConfirmedOffline()

    /**
     * A failed switch is swallowed by runCatching; probe runs either way so the presence shown
     * reflects the result.
     */
    fun approveTakeover(toBridgeId: String) {
        viewModelScope.launch {
            runCatching { api.switchCCBridge(toBridgeId) }
            probe()
        }
    }

    fun rejectTakeover(bridgeId: String) {
        viewModelScope.launch {
            runCatching { api.rejectCCBridge(bridgeId) }
            probe()
        }
    }

    fun removeDevice() {
        viewModelScope.launch {
            runCatching { api.unbindMode("cc") }
            probe()
        }
    }

    /**
     * The cache is adopted before activating, so another account's stale list is never shown.
     * listSync.begin runs only on the inactive-to-active transition, keeping it paired with the
     * end call in exit.
     */
    fun enter() {
        adoptCurrentAccountCache()
        val wasActive = _active.value
        _active.value = true
        agentDisplayMode.setClaudeCode(true)
        if (!wasActive) listSync.begin()
        refreshSessions(selectDefaultIfNone = true)
    }

    fun exit() {
        // end is called only when active, matching the single begin in enter.
        if (_active.value) listSync.end()
        _active.value = false
        agentDisplayMode.setClaudeCode(false)
    }

    /**
     * Fire-and-forget and not forced by default, so it joins a forced refresh already running for
     * the account but never starts one unless forceSync is set.
     */
    fun refreshSessions(selectDefaultIfNone: Boolean = false, forceSync: Boolean = false) {
        viewModelScope.launch {
            refreshSessionsAndWait(selectDefaultIfNone, force = forceSync)
        }
    }

    /**
     * Any call, forced or not, waits on a forced refresh already in flight for the same account.
     * For example, two forced calls for account A run one network sync, and both get its result.
     * The forced work runs in viewModelScope.async, so it survives a caller's cancellation.
     */
    suspend fun refreshSessionsAndWait(selectDefaultIfNone: Boolean = false, force: Boolean = true): Boolean {
        val account = api.currentUserIdForStorage()
        val inFlight = forcedRefresh?.takeIf { forcedRefreshAccount == account }
        if (inFlight != null) return inFlight.await()
        if (!force) return performSessionRefresh(selectDefaultIfNone, forceSync = false)
        val refresh = viewModelScope.async {
            performSessionRefresh(selectDefaultIfNone, forceSync = true)
        }
        forcedRefresh = refresh
        forcedRefreshAccount = account
        return try {
            refresh.await()
        } finally {
            // The handle is cleared only if it is still this refresh's, so a newer one registered
            // meanwhile is kept.
            if (forcedRefresh === refresh) forcedRefresh = null
        }
    }

    private suspend fun performSessionRefresh(
        selectDefaultIfNone: Boolean = false,
        forceSync: Boolean = true,
    ): Boolean {
        adoptCurrentAccountCache()
        val account = api.currentUserIdForStorage()
        val workContext = workContext()
        _sessionLoadError.value = null
        // Incrementing the generation makes any older refresh still in flight discard its result
        // when it returns.
        val generation = ++listRefreshGeneration
        _loading.value = true
        return try {
            val listed = if (forceSync) {
                api.refreshCCSessions(context = workContext())
            } else {
                api.getCCSessions(context = workContext())
            }
            // Only apply results that still match the current account and work device.
            if (
                generation == listRefreshGeneration &&
                account == api.currentUserIdForStorage() &&
                workContext == workContext()
            ) {
                val sorted = listed.first.sortedWith(UpdatedAtDescendingForRefresh())
                _sessions.value = sorted
                val request = agentDisplayMode.openRequests.current("cc")
                val requested = request?.let { pending -> sorted.find { it.key == pending.key } }
                when {
                    requested != null && agentDisplayMode.openRequests.consume(request) -> {
                        _openSession.value = requested
                    }
                    selectDefaultIfNone && _openSession.value == null ->
                        _openSession.value = agentDisplayMode.currentKey("cc").value
                            ?.let { key -> sorted.find { it.key == key } }
                    _openSession.value != null ->
                        _openSession.value = _openSession.value?.let { current -> sorted.find { it.key == current.key } ?: current }
                }
                true
            } else false
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (
                generation == listRefreshGeneration &&
                account == api.currentUserIdForStorage() &&
                workContext == workContext()
            ) {
                // The bridge-change state comes from the error message text, and is only recorded
                // when this refresh is still the current one.
                workBridgeChanged = error.message.orEmpty().contains("work_bridge_changed")
                _sessionLoadError.value = workLoadError(workBridgeChanged)
            }
            false
        } finally {
            // Only the latest refresh clears loading, so an older one finishing does not hide the
            // spinner of a newer one.
            if (generation == listRefreshGeneration) {
                _loading.value = false
            }
        }
    }

    /**
     * Does nothing when neither the account nor the namespace changed. Otherwise it shows that
     * namespace's cached list, marks the cc session gone and closes the open session.
     */
    internal fun adoptCurrentAccountCache() {
        val account = api.currentUserIdForStorage()
        val namespace = workContext()?.cacheNamespace
        if (account == sessionsNamespace && namespace == workNamespace) return
        sessionsNamespace = account
        workNamespace = namespace
        val cached = api.cachedCCSessions(context = workContext())
        _sessions.value = cached?.first ?: emptyList()
        agentDisplayMode.markSessionGone("cc")
        _openSession.value = null
    }

    internal fun reloadSessionsLive() {
        viewModelScope.launch {
            runCatching {
                val account = api.currentUserIdForStorage()
                val context = workContext()
                // The generation is read without incrementing it, so this reload never invalidates
                // a real refresh, but a refresh started meanwhile does discard it.
                val generation = listRefreshGeneration
                val listed = api.getCCSessions(context = context).first
                // Drop the list if the account, work device or a newer refresh changed meanwhile.
                if (
                    generation != listRefreshGeneration ||
                    account != api.currentUserIdForStorage() ||
                    context != workContext()
                ) {
                    return@runCatching
                }
                // Loading and error state are left untouched, and failures are ignored. The open
                // session is only replaced when its key is found in the new list.
                val sorted = listed.sortedWith(UpdatedAtDescendingForReload())
                _sessions.value = sorted
                val current = _openSession.value
                if (current != null) {
                    sorted.find { it.key == current.key }?.let { _openSession.value = it }
                }
            }
        }
    }

    fun openSession(session: CCSession) {
        _openSession.value = session
    }

    /**
     * On success, the renamed session replaces the entry with the same key in the list and in the
     * open session, and list sync is told about the local change. On failure, the Result carries
     * the error and state is unchanged.
     */
    suspend fun renameSession(session: CCSession, title: String): Result<CCSession> {
        val result = runCatching { api.renameCCSession(session, title) }
        result.onSuccess { renamed ->
            _sessions.value = _sessions.value.map { if (it.key == renamed.key) renamed else it }
            if (_openSession.value?.key == renamed.key) {
                _openSession.value = renamed
            }
            listSync.notifyLocalChange()
        }
        return result
    }

    fun openNewSession(cwd: String, fromAutoSend: Boolean = false) {
        // No-op when no work context is selected or while the bridge is marked changed.
        val work = workContext()?.takeUnless { workBridgeChanged } ?: return
        if (!fromAutoSend && agentDisplayMode.pendingAutoSend.value?.engine == "cc") {
            agentDisplayMode.consumeAutoSend()
        }
        agentDisplayMode.markSessionGone("cc")
        // The title is the last path segment: "/home/u/proj" gives "proj", while "/home/u/" leaves
        // an empty segment and falls back to the whole cwd.
        val title = cwd.substringAfterLast('/').ifEmpty { cwd }
        // Placeholder session keyed "new" with no messages or timestamp, tied to the current work
        // device.
        _openSession.value = CCSession(
            key = "new",
            displayName = title,
            status = "idle",
            cwd = cwd,
            projectPath = cwd,
            totalMessages = 0,
            updatedAt = null,
            sourceDeviceId = work.workDeviceId,
        )
    }
}
