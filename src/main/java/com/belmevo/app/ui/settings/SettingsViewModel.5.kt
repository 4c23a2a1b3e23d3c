package com.belmevo.app.ui.settings

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.ble.BleManager
import com.belmevo.app.data.model.DeviceInfo
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.data.remote.SupabaseAuth
import com.belmevo.app.data.subscription.AccountSubscriptionState
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class SettingsViewModel(
    val auth: SupabaseAuth,
    val api: QuanemexCloudAPI,
    private val bleManager: BleManager,
    // Per-account last-known snapshot cache.
    val lastKnown: SettingsLastKnownCache,
) : ViewModel() {

    private companion object {
        private const val TAG = "Settings"
    }

    // Hardware id of the device currently being taken over, or null.
    private val _takeoverInProgress = MutableStateFlow<String?>(null)

    // Emits the hardware id of a device whose takeover failed.
    private val _takeoverFailed = MutableSharedFlow<String>(extraBufferCapacity = 1)

    /**
     * Connects at once if nobody holds the device, otherwise waits for the other phone to release
     * it.
     */
    fun switchToThisDevice(hwId: String) {
        // Re-entrancy guard: ignore a second tap while a takeover for ANY
        // device is already flying.
        if (_takeoverInProgress.value != null) return
        viewModelScope.launch {
            _takeoverInProgress.value = hwId
            try {
                val takeover = api.deviceTakeover(hwId)
                if (takeover.currentHolder == null) {
                    // Device is free -> connect now.
                    connectAfterTakeover()
                } else {
                    // Another phone holds the device: poll every 3 s until it
                    // is released or the grace period runs out.
                    val deadline =
                        System.currentTimeMillis() + 50_000L
                    var freed = false
                    while (System.currentTimeMillis() < deadline) {
                        // The wait comes before each fetch, so the first check runs 3 s after the
                        // takeover call. With a 50 s window that is at most about 17 polls, and
                        // the last one can finish just past the deadline.
                        delay(3_000L)
                        // A failed fetch just waits for the next poll.
                        val list = runCatching { fetchDevices() }.getOrNull() ?: continue
                        // Hardware ids are compared ignoring case.
                        val holder = list
                            .find { it.hardwareId.equals(hwId, ignoreCase = true) }
                            ?.holder
                        // A device missing from the list also gives a null holder and counts as
                        // freed, the same as a device now held by this phone.
                        if (holder == null || holder.isThisPhone) {
                            freed = true
                            break
                        }
                    }
                    if (freed) {
                        connectAfterTakeover()
                    } else {
                        // Grace expired and another phone still holds the
                        // device.
                        _takeoverFailed.tryEmit(hwId)
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "switchToThisDevice($hwId) failed: ${e.message}")
                // tryEmit never suspends. With one spare buffer slot, a failure emitted while an
                // earlier one is still buffered returns false and is dropped.
                _takeoverFailed.tryEmit(hwId)
            } finally {
                // Cleared on success, failure and cancellation alike, so a later tap is never
                // blocked by a finished or cancelled attempt.
                _takeoverInProgress.value = null
            }
        }
    }

    private fun connectAfterTakeover() {
        clearTakenOverNotice()
        bleManager.startScanAndConnect()
    }

    private val _subscriptionState = MutableStateFlow(AccountSubscriptionState())
    val subscriptionState: StateFlow<AccountSubscriptionState> = _subscriptionState

    private val _accountStats = MutableStateFlow<QuanemexCloudAPI.AccountStats?>(null)
    val accountStats: StateFlow<QuanemexCloudAPI.AccountStats?> = _accountStats

    /** Set true after an account-stats failure with no stats to fall back on. */
    private val _accountStatsFailed = MutableStateFlow(false)
    val accountStatsFailed: StateFlow<Boolean> = _accountStatsFailed

    // Single-flight guard: at most one account-stats fetch in flight.
    private var statsJob: Job? = null

    // Wall-clock time (ms) of the last successful account-stats load, or 0
    // if none this session.
    private var lastStatsOkAtMs: Long = 0L

    // Captured by each fetch: a fetch cannot write results once the epoch
    // has changed.
    var accountEpoch: Long = 0L

    fun loadAccountStats() {
        // Staleness gate: skip the network round-trip while the
        // currently-held stats are still fresh.
        val now = System.currentTimeMillis()
        // Freshness alone is not enough; with no stats held, a fetch always runs.
        if (_accountStats.value != null && UsageStatsCachePolicy.isFresh(now, lastStatsOkAtMs)) return

        // Single-flight: drop a concurrent call rather than launching a
        // second fetch, and capture the epoch for the write-guard.
        val existing = statsJob
        if (existing != null && existing.isActive) return
        // Captured before launch, so a bump of accountEpoch during the request makes this fetch
        // discard its result.
        val epoch = accountEpoch
        statsJob = viewModelScope.launch {
            try {
                val accountUserId = auth.getCurrentUserId()
                val statsJson = api.getAccountStatsJson()
                val parsed = api.parseAccountStats(statsJson)
                // Drop a late response once the epoch has changed.
                if (epoch != accountEpoch) return@launch
                _accountStats.value = parsed
                // Persist only if the same account is still signed in.
                if (accountUserId != null && accountUserId == auth.getCurrentUserId()) {
                    lastKnown.saveStats(accountUserId, statsJson)
                }
                _accountStatsFailed.value = false
                // Record freshness only on a completed success.
                lastStatsOkAtMs = System.currentTimeMillis()
            } catch (e: Exception) {
                // The epoch has changed: this fetch is obsolete.
                if (epoch != accountEpoch) return@launch
                // Keep any existing stats; flag a failure only if there is
                // nothing to show.
                if (_accountStats.value == null) _accountStatsFailed.value = true
            }
        }
    }

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading

    private val _statusMessage = MutableStateFlow<String?>(null)
    val statusMessage: StateFlow<String?> = _statusMessage
    private var statusDismissJob: Job? = null

    fun showStatusMessage(message: String) {
        _statusMessage.value = message
        statusDismissJob?.cancel()
        statusDismissJob = viewModelScope.launch {
            kotlinx.coroutines.delay(3000)
            // Only clears its own text. A newer message cancels this timer and starts a fresh 3 s
            // one, and repeating the same text restarts the countdown.
            if (_statusMessage.value == message) _statusMessage.value = null
        }
    }

    private val _devices = MutableStateFlow<List<DeviceInfo>>(emptyList())
    val devices: StateFlow<List<DeviceInfo>> = _devices

    private val _devicesLoading = MutableStateFlow(false)
    val devicesLoading: StateFlow<Boolean> = _devicesLoading

    private val _devicesFetched = MutableStateFlow(false)
    val devicesFetched: StateFlow<Boolean> = _devicesFetched
}
