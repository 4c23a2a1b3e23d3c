package com.belmevo.app.ui.cc

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.remote.QuanemexCloudAPI
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

// This file shows part 4 of 22 of the CCSessionViewModel class. This part holds the
// live stream sync, the keepalive, watchdog and degraded-deadline loops, and the manual refresh.
// Members used here but declared in other parts:
//   private fun getCommittedEnd(): Int
//   fun scheduleHistoryRead(z: Boolean = false)
//   private fun streamSessionId(): String
//   private fun now(): Long
//   private fun startDegradedPolling()
//   suspend fun reconcile(z: Boolean = false): Boolean
//   private fun recoverLoadedMedia()
//   private suspend fun watchStream()
//   private fun refreshCatchUpCaption()
class CCSessionViewModel(
    internal val api: QuanemexCloudAPI,
    internal val engine: String
) : ViewModel() {
    private var degradedDeadlineJob: Job? = null
    private var keepaliveJob: Job? = null
    private var lastKnownEntryCount: Int? = null
    private var lastSeq: Long = 0L
    private var liveSyncFailures = 0
    private var pushHealthy = false
    private var streamJob: Job? = null
    private var watchdogJob: Job? = null
    private val catchUpRetries = CCCatchUpRetryScheduler()
    private val _syncState = MutableStateFlow<CCSyncState>(CCSyncState.Syncing)
    private val _historyRetryRequests = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    internal var sessionId: String = ""
    private var lastFrameAt: Long = 0L
    private val pushHealthTiming = CCPushHealthTiming()
    private val mediaRecoveryAttempts = mutableMapOf<Int, Pair<Int, Long>>()

    //  ── Live streaming ──

    suspend fun manualRefresh(): Boolean {
            if (sessionId.isEmpty()) return false
            if (sessionId == "new") return false
        mediaRecoveryAttempts.clear()
        catchUpRetries.reset()
        // A failed reconcile counts as not refreshed.
        val refreshed = runCatching { reconcile() }.getOrDefault(false)
        recoverLoadedMedia()
        // tryEmit never suspends; when the one-slot buffer is full, this request is dropped.
        _historyRetryRequests.tryEmit(Unit)
        return CCRefreshCoverage.covers(
            refreshed,
            getCommittedEnd(),
            lastKnownEntryCount
        )
    }

    fun retryLiveSync() {
        // Does nothing unless sync is Interrupted.
        if (_syncState.value != CCSyncState.Interrupted) return
        liveSyncFailures = 0
        _syncState.value = CCSyncState.Syncing
        startSync()
        if (sessionId != "new") {
            scheduleHistoryRead()
        }
    }

    /**
     * Any frame clears the failure count; only Interrupted is lifted to Live, and Syncing is left
     * as is.
     */
    internal fun onLiveFrame() {
        liveSyncFailures = 0
        if (_syncState.value == CCSyncState.Interrupted) {
            _syncState.value = CCSyncState.Live
        }
    }

    private fun startSync() {
        streamJob?.cancel()
        streamJob = viewModelScope.launch {
            var backoffMs = 1_000L
            while (true) {
                val streamStarted = Ref.BooleanRef()
                var streamFailed = false
                try {
                    // Resumes from the last seen sequence; -1 is sent until a non-negative seq has
                    // arrived.
                    api.ccStream(streamSessionId(), if (lastSeq > 0) lastSeq else -1L, engine) { seq ->
                        if (seq >= 0) { lastSeq = seq }
                        lastFrameAt = now()
                        // streamStarted is fresh on each connection, so reconcileOnFirstFrame runs
                        // once per reconnect, on that connection's first frame.
                        if (!streamStarted.element) {
                            streamStarted.element = true
                            viewModelScope.launch { reconcileOnFirstFrame(this@CCSessionViewModel) }
                        }
                    }.collect { frame ->
                        onLiveFrame()
                        _events.emit(frame)
                    }
                    // Only a normal completion resets the backoff; a failed pass keeps doubling
                    // it.
                    backoffMs = 1_000L  // normal completion
                }
                catch (error: CancellationException) {
                    // Rethrowing cancellation lets streamJob?.cancel() end this loop instead of
                    // counting as a stream failure.
                    throw error
                }
                catch (error: Exception) { streamFailed = true }
                liveSyncFailures = AgentLiveSyncPolicy.failures(
                    liveSyncFailures,
                    streamStarted.element,
                    streamFailed
                )
                if (AgentLiveSyncPolicy.isInterrupted(liveSyncFailures)) {
                    _syncState.value = CCSyncState.Interrupted
                }
                delay(backoffMs)
                // Backoff after each pass: 1s, 2s, 4s, 8s, 16s, then capped at 30s.
                backoffMs = minOf(backoffMs * 2, 30_000L)
            }
        }
    }
    //  ── Keepalive & Watchdog ──

    private fun startKeepalive() {
        keepaliveJob?.cancel()
        keepaliveJob = viewModelScope.launch {
            while (true) {
                delay(240_000)   // 4 minutes
                watchStream()
                runCatching { reconcile() }
            }
        }
    }

    private fun startWatchdog() {
        watchdogJob?.cancel()
        watchdogJob = viewModelScope.launch {
            while (true) {
                delay(15_000)
                refreshCatchUpCaption()
                // Checked every 15s, so a stall of over 45s is caught within about 60s.
                val stale = now() - lastFrameAt > 45_000
                if (stale && streamSessionId() != "new") {
                    streamJob?.cancel()
                    startSync()
                    runCatching { reconcile() }
                    // Restarts the 45s window so the next tick does not restart the stream again
                    // before the new one delivers a frame.
                    lastFrameAt = now()
                }
            }
        }
    }

    private fun armDegradedDeadline() {
        if (sessionId.isEmpty() || sessionId == "new") return
        // Re-arming replaces any pending deadline.
        degradedDeadlineJob?.cancel()
        degradedDeadlineJob = viewModelScope.launch {
            delay(pushHealthTiming.missingWatchOkDeadlineMs)
            if (!pushHealthy) { startDegradedPolling() }
        }
    }

}
