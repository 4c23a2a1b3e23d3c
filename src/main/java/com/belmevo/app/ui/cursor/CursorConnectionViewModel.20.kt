package com.belmevo.app.ui.cursor

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.remote.QuanemexCloudAPI
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class CursorConnectionViewModel : ViewModel() {
    private lateinit var api: QuanemexCloudAPI

    private var streamFailing = false

    @Volatile private var streamGeneration = 0L

    private var streamReplayPreparing = false

    private var rebuildFlush: Job? = null

    private var writableTwins = emptyMap<String, String>()

    private lateinit var _capabilities: MutableStateFlow<CursorCapabilities>

    private lateinit var _selected: MutableStateFlow<CursorSession?>

    private lateinit var _historyState: MutableStateFlow<String>

    private val streamStates = mutableMapOf<String, CursorSessionState>()

    private lateinit var epochPolicy: CursorStreamEpochPolicy

    private suspend fun observeEvents(sessionId: String) {
        val historyGeneration = store.historyGeneration
        // Captured so the loop, every collected event and every launched persist can tell when a
        // newer stream has superseded this one.
        val generation = streamGeneration
        // Without a storage user id there is nowhere to persist events, so no stream is opened.
        val userId = api.currentUserIdForStorage() ?: return
        // Reconnect delay, doubled after each attempt up to 15 s.
        var backoffMs = 1_000L
        // Stops when the view model is inactive, a newer generation starts, or the execution
        // target moves to another session.
        while (_active.value && generation == streamGeneration && executionTargetId() == sessionId) {
            streamReplayPreparing = true
            // Drops any pending debounced write from the previous connection before replay begins.
            rebuildFlush?.cancel()
            try {
                // Resumes after the last reduced sequence; 0 requests the full history.
                var afterSequence = streamStates[sessionId]?.lastSequence ?: 0L
                api.cursorStream(
                    sessionId = sessionId,
                    afterSequence = afterSequence,
                    targetEpoch = epochPolicy.current(sessionId),
                    onBound = { latestSequence -> if (latestSequence > 0L) afterSequence = latestSequence }
                ).collect { event ->
                    if (generation != streamGeneration) return@collect
                    // Missing or non-positive sequences keep the previous cursor.
                    afterSequence = event.optLong("sequence").takeIf { it > 0 } ?: afterSequence
                    if (CursorSdkEventType.from(event) == CursorSdkEventType.CommandHistoryEnd) {
                        streamReplayPreparing = false
                        val state = streamStates[sessionId]
                        val isReconnect = !streamReplayPreparing
                        val job = viewModelScope.launch {
                            store.persistEvent(userId, sessionId, state ?: return@launch, isReconnect)
                            if (generation == streamGeneration) {
                                if (historyGeneration == store.historyGeneration) _historyState.value = "current"
                                if (_selected.value?.id == sessionId) loadSelected(sessionId, force = true)
                            }
                        }
                        if (isReconnect) job.join()
                        return@collect
                    }
                    val update = streamReducer.reduce(streamStates[sessionId], event) ?: return@collect
                    streamStates[sessionId] = update.state
                    if (_selected.value?.id == sessionId) applySdkState(update.state)
                    rebuildFlush?.cancel()
                    // Debounced by 75 ms: each update cancels the pending write, so a burst
                    // persists only its last state.
                    rebuildFlush = viewModelScope.launch { delay(75); if (generation == streamGeneration) persistRebuild(userId, sessionId, update.state) }
                }
                // The stream ended: either history replay never completed or the server closed it.
                if (streamReplayPreparing) throw IllegalStateException("cursor_history_replay_incomplete")
                throw CursorStreamClosed()
            } catch (error: CancellationException) {
                // Rethrown so that scope cancellation ends the loop instead of being retried.
                throw error
            } catch (error: Exception) {
                // A server close or a superseded generation is not a failure; the loop still waits
                // and reconnects.
                if (generation == streamGeneration && error !is CursorStreamClosed) {
                    streamFailing = true
                    // History failure is surfaced only when nothing has been shown yet.
                    if (streamStates[sessionId]?.transcript.isNullOrEmpty()) {
                        recordHistoryFailure(null, error)
                        _historyState.value = "failed"
                    }
                }
            }
            delay(backoffMs)
            // Waits run 1, 2, 4 and 8 s, then stay at 15 s.
            backoffMs = (backoffMs * 2).coerceAtMost(15_000L)
        }
    }

    private fun rememberWritableTwin(desktopSessionId: String, acpSessionId: String) {
        writableTwins = CursorDesktopWritePolicy.rememberTwin(writableTwins, desktopSessionId, acpSessionId)
        // The in-memory map always updates; it is persisted only when a user id exists.
        api.currentUserIdForStorage()?.let { userId -> store.saveWritableTwins(userId, writableTwins) }
    }

    fun visibleResumeId(session: CursorSession): String =
        resumeChrome(session).displayId

    private lateinit var store: CursorSessionStore

    private lateinit var _active: MutableStateFlow<Boolean>

    fun resumeChrome(session: CursorSession): CursorResumeChromeSnapshot =
        CursorResumeCommandPolicy.snapshot(
            cloudSessionId = session.id,
            resumeId = session.resumeId,
            externalResumeId = null,
            isDesktopAppThread = session.isDesktopAppThread,
            isLegacyAcp = session.isLegacyAcp,
            sidebarSurface = session.sidebarSurface
        )

    suspend fun refreshOpenResumeIdentity() {
        val selected = _selected.value ?: return
        if (CursorNewSessionAdoptPolicy.isProvisional(selected.id)) return
        // A failed lookup is treated the same as having no binding.
        val binding = runCatching { api.getCursorBinding(selected.id) }.getOrNull()
            ?.optJSONObject("binding") ?: return
        val canonical = binding.stringOrNull("sessionId") ?: return
        // Already bound to the same id, so there is nothing to adopt.
        if (canonical == selected.id && executionSession != null) return
        adoptExecution(
            paperId = selected.id,
            canonical = canonical,
            revision = binding.stringOrNull("capabilityRevision"),
            knownBinding = binding
        )
    }

    private var executionSession: CursorSession? = null

    private var executionRevision: String? = null

    /**
     * Empty when neither an execution session nor a selection exists.
     */
    private fun executionTargetId(): String = executionSession?.id ?: _selected.value?.id.orEmpty()

    private fun targetRevision(): String = executionRevision ?: _capabilities.value.revision

    suspend fun send(prompt: String, attachmentUris: List<String> = emptyList()): Boolean {
        reanchorToLatest()
        return beginSend(prompt, attachmentUris)
    }

    companion object
}
