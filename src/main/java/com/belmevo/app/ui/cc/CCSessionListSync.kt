package com.belmevo.app.ui.cc

import com.belmevo.app.data.model.CCFrame
import com.belmevo.app.data.remote.QuanemexCloudAPI
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Watches the CC engine's session list through the `__sessions__` stream channel.
 *
 * Pure INVALIDATE signal, not a state source: every `sessions_changed` frame bumps [tick]
 * (debounced), and consumers refresh their own session lists when it changes.
 *
 * Reference-counted [begin]/[end], so several subscribers can share this same [tick]; the
 * stream is only cancelled once the last subscriber has called [end].
 */
@Singleton
class CCSessionListSync @Inject constructor(
    private val api: QuanemexCloudAPI
) {
    private val channel = "__sessions__"
    private val engine = "cc"

    /** Bumped on every session-list change and every local change. */
    private val _tick = MutableStateFlow(0)
    val tick: StateFlow<Int> = _tick.asStateFlow()

    /** Engine id carried by the latest bridge-pending frame on this channel, or `null` once
     *  consumed via [consumeBridgePending]. */
    private val _bridgePending = MutableStateFlow<String?>(null)
    val bridgePending: StateFlow<String?> = _bridgePending.asStateFlow()

    // Long-lived stream; survives errors via a fixed-delay retry, cancelled when the last
    // subscriber calls end().
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var streamJob: Job? = null
    private var debounceJob: Job? = null
    private var refCount = 0
    private val lock = Mutex()

    fun begin() {
        // This may finish asynchronously, so the count may not be updated yet when begin() returns.
        // refCount and streamJob are only touched under the lock.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            lock.withLock {
                refCount += 1
                // Only the first subscriber starts the stream. Later ones just raise the count.
                if (streamJob == null) streamJob = scope.launch { runStream() }
            }
        }
    }

    fun end() {
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            lock.withLock {
                // This is clamped at zero so an unmatched end() can't leave the count negative,
                // which would stop the next begin() from starting the stream.
                refCount = (refCount - 1).coerceAtLeast(0)
                if (refCount == 0) {
                    streamJob?.cancel()
                    streamJob = null
                    debounceJob?.cancel()
                    debounceJob = null
                }
            }
        }
    }

    /** Clears [bridgePending] locally, without any backend call. */
    fun consumeBridgePending() { _bridgePending.value = null }

    /** Immediate refresh signal for a locally-initiated change (create/resume/remove), without
     *  waiting for the backend's `sessions_changed` echo. */
    fun notifyLocalChange() {
        // The value is always incremented rather than set, because StateFlow skips values equal to
        // the current one.
        _tick.value = _tick.value + 1
    }

    private suspend fun runStream() {
        while (scope.isActive) {
            try {
                api.ccStream(channel, -1, engine)
                    .catch { /* stream error — outer loop reconnects */ }
                    .collect { frame ->
                        when (frame) {
                            is CCFrame.SessionsChanged -> bump()
                            is CCFrame.BridgePending -> _bridgePending.value = frame.engine
                            else -> {}
                        }
                    }
            } catch (_: Throwable) { /* connect itself failed — fall through to the same retry delay */ }
            // Once the scope is cancelled, this returns without waiting out the retry delay.
            if (!scope.isActive) return
            // ended or failed for any reason → reconnect after a fixed delay
            delay(RETRY_DELAY_MS)
        }
    }

    private fun bump() {
        // While a debounce job is pending, later changes are dropped here: that job's single tick
        // bump, fired after the delay, already covers them. A burst at 0, 200 and 500 ms yields
        // one refresh at about 700 ms.
        if (debounceJob?.isActive == true) return
        debounceJob = scope.launch {
            // Trailing-edge debounce: further changes while this job is active fold into this
            // one refresh.
            delay(DEBOUNCE_MS)
            // Drop the cached session list so the consumer's refresh reads a fresh one.
            api.invalidateAgentSessionCache(engine)
            // This is bumped only after the cache is invalidated, so a consumer reacting to the
            // new tick reads fresh data.
            _tick.value = _tick.value + 1
        }
    }

    private companion object {
        /** Window in which a burst of session-list changes is folded into ONE refresh. */
        const val DEBOUNCE_MS = 700L
        const val RETRY_DELAY_MS = 3_000L
    }
}
