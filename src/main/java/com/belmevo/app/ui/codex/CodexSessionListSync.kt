package com.belmevo.app.ui.codex

import com.belmevo.app.data.model.CCFrame
import com.belmevo.app.data.remote.QuanemexCloudAPI
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.sync.withLock

/**
 * Process-wide Codex session-list event stream on the relay control channel
 * `__sessions__` with engine `codex`.
 *
 * Consumers are ref-counted through [begin]/[end]: under [lock] the FIRST [begin]
 * starts one [streamJob] and the LAST [end] cancels it together with any pending
 * debounce. [runStream] is supervised: whenever the stream returns (error OR end) it
 * waits [RETRY_DELAY_MS] and resubscribes.
 */
@Singleton
class CodexSessionListSync @Inject constructor(
    private val api: QuanemexCloudAPI,
    private val desktopPresence: CodexDesktopPresenceStore,
) {
    private val channel = "__sessions__"
    private val engine = "codex"

    /** Increments whenever the session list should be reloaded. */
    private val _tick = MutableStateFlow(0)
    /**
     * Each change adds one, so every reload request differs from the last value and is emitted.
     */
    val tick: StateFlow<Int> = _tick.asStateFlow()

    /** Engine reported by the latest bridge-pending frame, or null once consumed. */
    private val _bridgePending = MutableStateFlow<String?>(null)
    /**
     * StateFlow drops equal values, so the same engine arriving twice without a consume emits only
     * once.
     */
    val bridgePending: StateFlow<String?> = _bridgePending.asStateFlow()

    /** Own scope for the stream and debounce jobs. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var refCount = 0
    private var streamJob: Job? = null
    private var debounceJob: Job? = null
    private val lock = kotlinx.coroutines.sync.Mutex()

    /**
     * Join the `__sessions__` control channel; hold while any consumer is alive.
     * Ref-counted: the stream is started if it is not already running, and the LAST
     * `end()` cancels it.
     */
    fun begin() {
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            lock.withLock {
                refCount++
                if (streamJob == null) streamJob = scope.launch { runStream() }
            }
        }
    }

    /** Mirror of [begin]; when the last consumer leaves, tears the stream + debounce down. */
    fun end() {
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            lock.withLock {
                // An unmatched end floors the count at zero instead of going negative.
                refCount = (refCount - 1).coerceAtLeast(0)
                if (refCount == 0) {
                    // Clear the reference so the next first begin starts a new stream.
                    streamJob?.cancel(); streamJob = null
                    debounceJob?.cancel(); debounceJob = null
                }
            }
        }
    }

    /** Clears the pending bridge engine. */
    fun consumeBridgePending() { _bridgePending.value = null }

    /** Requests an immediate list reload. */
    fun notifyLocalChange() { _tick.value = _tick.value + 1 }

    /**
     * Supervised control-stream loop: while the scope lives, (re)subscribe to the relay and
     * dispatch frames until the upstream ends or errors; then wait [RETRY_DELAY_MS] and rejoin.
     */
    private suspend fun runStream() {
        while (scope.isActive) {
            runCatching {
                api.ccStream(channel, -1L, engine)
                    .catch { /* side-channel stream; collection ends and the retry loop reconnects */ }
                    .collect { frame ->
                        when (frame) {
                            is CCFrame.SessionsChanged -> bump()
                            is CCFrame.DesktopStatus -> desktopPresence.noteLiveStatus(frame.alive)
                            is CCFrame.BridgePending -> _bridgePending.value = frame.engine
                            else -> Unit
                        }
                    }
            }
            if (!scope.isActive) return
            // runCatching also swallows cancellation from the collect, so after streamJob is
            // cancelled this delay is what throws and ends the loop.
            kotlinx.coroutines.delay(RETRY_DELAY_MS)
        }
    }

    /** Coalesces bursts of session-change wakes into one cache invalidation and list reload. */
    private fun bump() {
        // The first wake of a burst starts a 700 ms timer; later wakes are dropped while it runs.
        // Wakes at 0, 200 and 500 ms give one reload at about 700 ms.
        if (debounceJob?.isActive == true) return
        debounceJob = scope.launch {
            kotlinx.coroutines.delay(700)
            // Invalidate before bumping the tick so a reload triggered by the tick does not read
            // the stale cache.
            api.invalidateAgentSessionCache(engine)
            _tick.value = _tick.value + 1
        }
    }

    private companion object {
        /** How long to wait before resubscribing after the stream ends or errors. */
        const val RETRY_DELAY_MS = 3_000L
    }
}
