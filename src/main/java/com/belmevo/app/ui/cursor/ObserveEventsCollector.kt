/*
 * Consumes one stream generation's JSON events for a single session and splits them into
 * replay-complete markers and live frames. A marker is checked against the current generation,
 * account, session, source device and epoch, and any mismatch throws, which ends collection. A
 * marker with through 0 and an epoch starts that epoch: it resets the session state and replays
 * history on the IO dispatcher. Any other event is a live frame: it is filtered, authenticated,
 * reduced into view-model state and then appended to the archive on IO. The caller shares
 * streamSequence and backoff with this collector through Ref holders.
 */
package com.belmevo.app.ui.cursor

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/** Handles replay-complete markers and live frames for one session within one stream generation. */
internal class ObserveEventsCollector(
    private val generation: Long,
    private val viewModel: CursorConnectionViewModel,
    private val account: String,
    private val sessionId: String,
    private val streamSequence: Ref.LongRef,
    private val backoff: Ref.LongRef,
    private val cacheOwner: Long
) : FlowCollector<JSONObject> {
    override suspend fun emit(event: JSONObject) {
        if (event.optString("type") == "cursor_replay_complete") {
            // A missing through defaults to -1, so a marker without it fails here just like a
            // stale or foreign one.
            if (
                generation != viewModel.streamGeneration ||
                viewModel.api.currentUserIdForStorage() != account ||
                event.optString("sessionId") != sessionId ||
                !event.optBoolean("complete") ||
                event.optLong("through", -1) < 0L
            ) error("cursor_history_replay_incomplete")
            val source = event.stringOrNull("sourceDeviceId")
            // The source device is compared only when the marker names one.
            if (
                source != null &&
                source != viewModel._selected.value?.sourceDeviceId
            ) error("cursor_history_replay_incomplete")
            val epoch = event.stringOrNull("streamEpoch")
            // A through of 0 together with an epoch marks the start of an epoch, so the session is
            // rebuilt from its first frame.
            if (
                event.optLong("through", -1) == 0L &&
                epoch != null
            ) {
                // Keep existing state when the epoch is unchanged and frames were already applied.
                val preservedAfterCoordinatorCrash =
                    viewModel.epochPolicy.current(sessionId) == epoch &&
                        (viewModel.streamStates[sessionId]?.lastSequence ?: 0L) > 0L
                if (!viewModel.epochPolicy.accepts(sessionId, epoch)) {
                    error("cursor_history_retired_epoch")
                }
                // The active execution session is used only when its id matches; otherwise the
                // selected session is used, and if there is neither, this throws.
                val session = viewModel.executionSession
                    ?.takeIf { it.id == sessionId }
                    ?: viewModel._selected.value
                    ?: error("cursor_session_missing")
                // The session state and the detached window are reset only when they were not kept
                // by the check above.
                if (!preservedAfterCoordinatorCrash) {
                    viewModel.streamStates[sessionId] = CursorSessionState(session)
                    viewModel.dropDetachedWindow()
                }
                viewModel.streamEpochs[sessionId] = epoch
                viewModel.rebuildingEpoch = false
                viewModel.rebuildFlush?.cancel()
                withContext(Dispatchers.IO) {
                    replayHistory(viewModel, account, sessionId, epoch, cacheOwner)
                }
                // The generation or account may have changed while on IO, so this returns without
                // clearing flags or publishing.
                if (
                    generation != viewModel.streamGeneration ||
                    viewModel.api.currentUserIdForStorage() != account
                ) return
            } else if (
                epoch != null &&
                viewModel.epochPolicy.current(sessionId) != null &&
                epoch != viewModel.epochPolicy.current(sessionId)
            ) error("cursor_history_epoch_mismatch")
            // Reaching this point means the replay finished, so the preparing and failing flags
            // are cleared.
            viewModel.streamReplayPreparing = false
            viewModel.streamFailing = false
            val hasDisplayState = viewModel.streamStates[sessionId]
                ?.transcript
                ?.isNotEmpty() == true
            // History is marked ready only when there is a transcript to show; otherwise its state
            // is left unchanged.
            if (hasDisplayState) {
                viewModel._historyState.value = "ready"
            }
            viewModel.publishStreams()
            return
        }
        // Unlike markers, stale or foreign live frames are dropped quietly rather than thrown.
        if (
            generation != viewModel.streamGeneration ||
            viewModel.executionTargetId() != sessionId ||
            !viewModel.frameBelongsTo(event, sessionId)
        ) return
        // When a frame has no cursorStreamSequence, it takes the shared streamSequence value,
        // which this collector reads but does not advance.
        val frame = CursorStoredFrame(
            event.optLong("cursorStreamSequence", streamSequence.element),
            event
        )
        if (viewModel.api.currentUserIdForStorage() != account) return
        val authenticated = viewModel.authenticatedCurrentFrames(
            listOf(frame),
            sessionId
        )
        // If no frame passes authentication, state is not changed and the backoff is left as it
        // was.
        if (authenticated.isEmpty()) return
        // Frames are applied in memory first and then persisted off the main thread.
        viewModel.reduceFrames(authenticated, sessionId)
        withContext(Dispatchers.IO) {
            applyCurrentFrames(
                viewModel,
                account,
                sessionId,
                authenticated,
                cacheOwner
            )
        }
        // Each applied live frame resets the shared reconnect backoff to 1000 ms.
        backoff.element = 1_000L
        viewModel.streamFailing = false
    }
}

/** An epoch start replays the session from its first frame, so the store retires the history of any earlier epoch. */
private fun replayHistory(viewModel: CursorConnectionViewModel, account: String, sessionId: String, epoch: String, cacheOwner: Long) =
    viewModel.acceptEmptyReplayAction(account, sessionId, epoch, cacheOwner)

/** Keeps the live frames that passed authentication in the session's archive. */
private fun applyCurrentFrames(
    viewModel: CursorConnectionViewModel,
    account: String,
    sessionId: String,
    accepted: List<CursorStoredFrame>,
    cacheOwner: Long,
) = viewModel.appendFramesAction(account, sessionId, accepted, cacheOwner)
