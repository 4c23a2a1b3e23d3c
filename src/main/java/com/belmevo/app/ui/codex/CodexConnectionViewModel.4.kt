package com.belmevo.app.ui.codex

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.ui.cc.AgentDisplayMode
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class CodexConnectionViewModel(
    private val api: QuanemexCloudAPI,
    private val agentDisplayMode: AgentDisplayMode,
    private val engine: String
) : ViewModel() {

    private val _bridgeOnline = MutableStateFlow(false)

    /** Last bridge verdict read from the cloud; null until the first cloud read. */
    private val _lastCloudOnline = MutableStateFlow<Boolean?>(null)

    private val _probeReachedServer = MutableStateFlow(false)

    private var lastResult: com.belmevo.app.ui.codex.BridgeProbeResult? = null

    private var fastConfirm = false

    /** Time of the last read that reached the server, or null if none has yet. */
    private var lastServerReachAt: Long? = null

    /** Bumped whenever a read reaches the server, so older in-flight probes can tell they are stale. */
    private var probeGeneration = 0L

    /** Heartbeat cadence in ms: 30s normally, 120s once three or more probes in a row
     *  could not reach the server. */
    private fun heartbeatInterval(): Long =
        if (unreachableStreak >= 3) 120_000L else 30_000L

    private var heartbeatJob: Job? = null

    /** Whether the heartbeat is currently in the back-off cadence. */
    private var heartbeatWeak = false

    /** Pending [probeWithRetry] run; cancelled when a new one starts. */
    private var retryJob: Job? = null

    /** Consecutive probes that could not reach the server. Reset to 0 when a read reaches it;
     *  ≥3 switches the heartbeat to the back-off cadence. */
    private var unreachableStreak = 0

    /** Timer that clears the server-reachability flag 60s after the last successful read. */
    private var serverReachExpiry: Job? = null

    /** Start the heartbeat loop, probing once per [heartbeatInterval].
     *  Re-runnable: calling it again restarts the loop with the right interval. */
    private fun startHeartbeat() {
        // Cancel first so only one heartbeat loop ever runs, even when this is called again to
        // re-arm.
        heartbeatJob?.cancel()
        // Remember the cadence this loop started at; reconcileHeartbeat compares against it to
        // decide whether to restart.
        heartbeatWeak = (heartbeatInterval() == 120_000L)
        heartbeatJob = viewModelScope.launch {
            while (isActive) {
                val interval = heartbeatInterval()
                // The delay comes before the probe, so the first heartbeat probe fires one full
                // interval after starting.
                delay(interval)
                doProbe()
            }
        }
    }

    /** Restarts the heartbeat when the cadence it should run at differs from the current one. */
    private fun reconcileHeartbeat() {
        // Example: with three unreachable probes in a row the interval is 120s, so shouldWeak is
        // true.
        val shouldWeak = heartbeatInterval() == 120_000L
        if (shouldWeak != heartbeatWeak) {
            heartbeatWeak = shouldWeak
            startHeartbeat() // re-arm at the new cadence
        }
    }

    /** Approve a takeover prompted by the backend conflict-check, then re-probe. */
    fun approveTakeover(toBridgeId: String) {
        viewModelScope.launch {
            // A failed switch is ignored; the probe still runs so the shown state follows the
            // server.
            runCatching { api.switchCCBridge(toBridgeId, engine) }
            probe()
        }
    }

    // ─── Probing ───

    // A probe result is accepted only if the signed-in user and the probe generation are unchanged.
    companion object {
        /**
         * Drops results from a probe started before a sign-in change or before a newer read
         * reached the server.
         */
        private fun doProbeIsCurrent(uid: String, m: CodexConnectionViewModel, gen: Long): Boolean =
            uid == m.api.currentUserIdForStorage() && gen == m.probeGeneration
    }

    fun probeWithRetry() {
        // Cancel the previous sequence so two retry runs never interleave their delays and probes.
        retryJob?.cancel()
        retryJob = viewModelScope.launch {
            // 0 → 2s → 5s, stopping as soon as a probe comes back online.
            if (doProbe() == BridgeProbeResult.ONLINE) return@launch
            delay(2_000)
            if (doProbe() == BridgeProbeResult.ONLINE) return@launch
            delay(5_000)
            doProbe()
        }
    }

    /** True only if the last cloud read explicitly reported the bridge offline. */
    fun hop2ConfirmedOffline(): Boolean = _lastCloudOnline.value == false

    /** True if the bridge is not online and either no read has reached the server within the last
     *  60s or the last probe found the bridge offline or the server unreachable. */
    fun bridgeConfirmedOffline(): Boolean {
        if (_bridgeOnline.value) return false
        val reachAt = lastServerReachAt
        // Example: reached at t, checked at t+59s with lastResult ONLINE gives false; at t+60s it
        // gives true.
        return reachAt == null || System.currentTimeMillis() - reachAt >= 60_000L ||
            lastResult == BridgeProbeResult.BRIDGE_OFFLINE || lastResult == BridgeProbeResult.UNREACHABLE
    }

    /**
     * Apply the offline↔online verdict. Only cloud reads ([fromCloud]) update [_lastCloudOnline];
     * the final decision is made by [codexMacPathOnline].
     */
    private fun applyBridgeFlag(online: Boolean, fromCloud: Boolean = false) {
        if (fromCloud) _lastCloudOnline.value = online
        if (codexMacPathOnline(
                online,
                agentDisplayMode.sessionLive(engine),
                agentDisplayMode.codexMacPathFailed())) {
            // bridgeConfirmedOffline reads lastResult, so it must change together with
            // _bridgeOnline.
            lastResult = BridgeProbeResult.ONLINE
            _bridgeOnline.value = true
            leaveFastConfirm()
        } else {
            lastResult = BridgeProbeResult.BRIDGE_OFFLINE
            _bridgeOnline.value = false
        }
    }

    /** Called for a read that REACHED the server: invalidates any in-flight probe, resets
     *  the streak, starts the 60s blip buffer, applies the verdict, and re-checks the heartbeat
     *  cadence. */
    private fun noteServerReachable(bridgeOnline: Boolean) {
        // Bump first, so a probe that started earlier and finishes after this read fails
        // doProbeIsCurrent and is discarded.
        probeGeneration += 1
        unreachableStreak = 0
        lastServerReachAt = System.currentTimeMillis()
        recordServerReachability(true) // restart the 60s blip-buffer timer
        _lastCloudOnline.value = bridgeOnline
        applyBridgeFlag(bridgeOnline, fromCloud = true)
        reconcileHeartbeat()
    }

    /** Reachability buffer: a successful read turns the flag on and starts a 60s timer; the flag
     *  only goes back off if NO read succeeds within that timer. */
    private fun recordServerReachability(reached: Boolean) {
        // Cancel the older timer so it cannot clear a flag set by a newer read.
        serverReachExpiry?.cancel()
        _probeReachedServer.value = reached
        // An unreachable result sets the flag off at once and starts no timer.
        if (!reached) return
        serverReachExpiry = viewModelScope.launch {
            delay(60_000L)
            _probeReachedServer.value = false
        }
    }

    private fun leaveFastConfirm() {
        fastConfirm = false
    }
}
