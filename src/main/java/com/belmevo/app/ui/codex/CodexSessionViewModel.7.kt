package com.belmevo.app.ui.codex

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.ui.cc.AgentLiveSyncPolicy
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class CodexSessionViewModel(
    savedStateHandle: SavedStateHandle,
    private val api: QuanemexCloudAPI,
) : ViewModel() {

    var sessionId: String = savedStateHandle["sessionId"] ?: "new"
    private val engine = AgentEngine.CODEX

    private val _observation = MutableStateFlow(CodexObservationLifecycle())
    private val _syncState = MutableStateFlow(CodexSyncState.NotStarted)

    private var lastSeq: Long = 0
    private var lastFrameAt: Long = 0
    private var streamJob: Job? = null
    private var keepaliveJob: Job? = null
    private var watchOksSeen: Long = 0
    private var liveSyncFailures: Int = 0

    fun retryLiveSync() {
        // A session still named "new" has nothing to resume.
        if (_syncState.value != CodexSyncState.Interrupted || sessionId == "new") return
        // Counting restarts from zero so the new attempt is not judged by earlier failures.
        liveSyncFailures = 0
        _syncState.value = CodexSyncState.Syncing
        startSync()
        viewModelScope.launch { runCatching { reconcile() } }
    }

    private fun onLiveFrame() {
        liveSyncFailures = 0
        // Only Interrupted is lifted to Live; other states are left unchanged.
        if (_syncState.value == CodexSyncState.Interrupted) _syncState.value = CodexSyncState.Live
        threadGoal.connected()
    }

    private fun startSync() {
        streamJob?.cancel()
        streamJob = viewModelScope.launch {
            // Reconnect with exponential backoff capped at 30s; a stream that ends cleanly resets it.
            var backoffMs = 1_000L
            while (true) {
                var hadFrame = false
                var failed = false
                try {
                    // Resumes after the last seen sequence. -1 is sent when no sequence has been
                    // received yet.
                    api.ccStream(
                        id = sessionId,
                        lastEventSeq = if (lastSeq > 0) lastSeq else -1L,
                        engine = engine,
                        onFirstBodyByte = { seq ->
                            if (seq >= 0L) lastSeq = seq
                            lastFrameAt = now()
                            if (!hadFrame) {
                                // Setting hadFrame on the first body byte means a connection that
                                // closes before any frame is parsed still counts as having had a
                                // frame. awaitFirstFrame is launched at most once per connection
                                // attempt.
                                hadFrame = true
                                viewModelScope.launch {
                                    awaitFirstFrame()
                                }
                            }
                        },
                    ).collect { frame ->
                        hadFrame = true
                        onLiveFrame()
                        // Frames with a negative seq leave the resume point unchanged.
                        if (frame.seq >= 0) lastSeq = frame.seq
                        val t = frame.type
                        when {
                            t == "heartbeat" -> {
                                lastFrameAt = now()
                                modelSettings.connected()
                                threadGoal.connected()
                            }
                            t == "backend_state" -> {
                                applyBackendState(frame)
                                if (frame.key == "thread_goal" ||
                                    frame.key == "thread_goals_supported"
                                ) threadGoal.connected()
                            }
                            t == "thread_goal_updated" -> {
                                threadGoal.applyUpdated(frame)
                                modelSettings.connected()
                            }
                            t == "thread_goal_cleared" -> {
                                threadGoal.applyCleared(frame)
                                modelSettings.connected()
                            }
                            t == "model_catalog" -> {
                                applyModelCatalog(frame)
                                modelSettings.connected()
                            }
                            t == "catalog_status" -> {
                                applyCatalogStatus(frame)
                                modelSettings.connected()
                            }
                            t == "mcp_snapshot" -> {
                                applyMcpSnapshot(frame)
                                modelSettings.connected()
                            }
                            t == "watch_ok" -> {
                                watchOksSeen++
                                modelSettings.connected()
                                if (CodexLiveSnapshotPolicy.persistEmptyWatchSnapshot(frame.type)) {
                                    viewModelScope.launch { persistSnapshot(frame.seems_running) }
                                }
                            }
                            // The explicit types above are matched first and never reach this
                            // branch. The snapshot is saved only when handleFrame reports true.
                            CodexLiveSnapshotPolicy.persistImmediately(frame.type) -> {
                                modelSettings.connected()
                                viewModelScope.launch {
                                    if (handleFrame(frame)) {
                                        persistSnapshot(frame.seems_running)
                                    }
                                }
                            }
                            else -> modelSettings.connected()
                        }
                    }
                    backoffMs = 1_000L
                } catch (ce: CancellationException) { throw ce }
                catch (_: Exception) { failed = true }

                liveSyncFailures = AgentLiveSyncPolicy.failures(
                    currentFailures = liveSyncFailures,
                    hadFrame = hadFrame,
                    failed = failed,
                )
                if (AgentLiveSyncPolicy.isInterrupted(liveSyncFailures)) {
                    _syncState.value = CodexSyncState.Interrupted
                }

                // Runs after every attempt, clean or failed, before the wait.
                modelSettings.disconnected()
                threadGoal.disconnected()
                publishObservation(_observation.value.disconnected())
                delay(backoffMs)
                // After failures the waits run 1s, 2s, 4s, 8s, 16s, then 30s each time. A clean
                // end resets the value to 1s before this doubling, so the next reconnect waits 1s.
                backoffMs = (backoffMs * 2).coerceAtMost(30_000L)
            }
        }
    }

    private fun startKeepalive() {
        keepaliveJob?.cancel()
        keepaliveJob = viewModelScope.launch {
            while (true) {
                delay(240_000L)
                // Counts watch_ok frames before the watch, so a change within the wait shows it
                // was acknowledged.
                val seenBeforeWatch = watchOksSeen
                watchSession(sessionId)
                // Wait briefly for a watch acknowledgement before deciding whether a read is needed.
                delay(6_000L)
                if (CodexTranscriptSyncPolicy.keepaliveNeedsRead(
                        seenBeforeWatch,
                        watchOksSeen,
                    )
                ) {
                    // A failed read is ignored so the keepalive loop continues.
                    runCatching { reconcile() }
                }
            }
        }
    }
}
