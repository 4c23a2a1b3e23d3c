package com.belmevo.app.ui.cursor

import androidx.lifecycle.ViewModel
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.service.PushReadEvidence
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

class CursorConnectionViewModel(
    internal val api: QuanemexCloudAPI,
    internal val store: CursorSessionStore
) : ViewModel() {
    internal var executionSession: CursorSession? = null
    private var lastCatchUpMs: Long? = null
    private var lastHistoryReadError: Throwable? = null
    internal var sourcePreviewState: CursorSessionState? = null
    @Volatile var streamGeneration: Long = 0L
    private var windowSettled = false
    internal val _historyState = MutableStateFlow("idle")
    private val _paperLoading = MutableStateFlow(false)
    private val streamStates = mutableMapOf<String, CursorSessionState>()
    internal val epochPolicy = CursorStreamEpochPolicy()

    /** Loads the newest history of [session] into its stream state. A reset stream (a rewritten
     *  source, or a full load without a transcript yet) reads one backward page; otherwise the
     *  pages after the last known sequence are read from one server snapshot. */
    private suspend fun fetchHistoryTail(session: CursorSession, full: Boolean, sourceRewritten: Boolean) {
        val owner = store.historyGeneration
        val sessionId = session.id
        val gen = streamGeneration
        val ownerUserId = api.currentUserIdForStorage()
        val reset = sourceRewritten || (full && streamStates[sessionId]?.transcript.isNullOrEmpty())
        // With lastSequence 42, only frames after 42 are requested; a reset reads from 0.
        val after = if (!reset) streamStates[sessionId]?.lastSequence ?: 0L else 0L
        val epochToken = epochPolicy.current(sessionId)
        val readEvidence = PushReadEvidence.capture("cursor", sessionId)
        try {
            val allFrames = mutableListOf<CursorStoredFrame>()
            var serverHasOlder = false
            var pagedBackward = false
            var streamEpoch: String? = null
            if (reset) {
                // 2^53 - 1: reads backward from before every sequence
                val olderResponse = api.getCursorHistoryBefore(sessionId, 9007199254740991L)
                // Any change of stream generation or signed-in user during the await makes this
                // result stale, so it is dropped rather than written into newer state or another
                // user's store.
                if (gen != streamGeneration || api.currentUserIdForStorage() != ownerUserId) return
                if (olderResponse.optString("direction") == "backward") {
                    streamEpoch = olderResponse.stringOrNull("streamEpoch")
                    serverHasOlder = olderResponse.optBoolean("hasMore")
                    allFrames += historyPageFrames(olderResponse, sessionId)
                    pagedBackward = true
                }
            }
            // Forward paging also serves as the fallback when a reset read gets no backward
            // answer.
            if (!reset || !pagedBackward) {
                val visitedCursors = LinkedHashSet<String>()
                var through: Long? = null
                var continuationCursor: String? = null
                var requestEpoch = streamEpoch
                while (true) {
                    val response = api.getCursorHistory(sessionId, after, continuationCursor, through, requestEpoch)
                    if (gen != streamGeneration || api.currentUserIdForStorage() != ownerUserId) return
                    streamEpoch = response.stringOrNull("streamEpoch")
                    // Continuation pages must come from the epoch the first page reported; a
                    // mismatch throws and is handled as a read failure below.
                    check(continuationCursor == null || streamEpoch == requestEpoch) {
                        "Cursor history changed during pagination"
                    }
                    // An incomplete answer with no further pages is abandoned with nothing merged;
                    // the early return also skips the catch-up timestamp.
                    if (response.has("complete") && !response.optBoolean("complete") && !response.optBoolean("hasMore")) {
                        return
                    }
                    allFrames += historyPageFrames(response, sessionId)
                    continuationCursor = response.stringOrNull("nextCursor")
                    if (response.optBoolean("hasMore")) {
                        // The first page pins the snapshot that later pages are read from.
                        if (through == null) through = response.optLong("through", -1L).takeIf { it >= 0L }
                        check(through != null && streamEpoch != null) { "cursor_history_snapshot_unavailable" }
                        // A repeated cursor would loop forever, so each continuation cursor may be
                        // used only once.
                        check(continuationCursor != null && visitedCursors.add(continuationCursor)) {
                            "Cursor history page is incomplete"
                        }
                    } else {
                        continuationCursor = null
                    }
                    if (continuationCursor == null) break
                    requestEpoch = streamEpoch
                }
            }
            if (gen != streamGeneration || api.currentUserIdForStorage() != ownerUserId) return
            val currentEpoch = epochPolicy.current(sessionId)
            val pageEpoch = streamEpoch ?: allFrames.firstOrNull()?.frame?.streamEpoch()
            // Quit if the epoch moved to something other than what these pages carry.
            if (currentEpoch != epochToken && currentEpoch != pageEpoch) return
            // Only the non-reset path recurses, and the call passes reset, so this recursion is at
            // most one level deep.
            if (!reset && epochToken != null && pageEpoch != null && pageEpoch != epochToken) {
                // The stream was rewritten since the known sequence; reload it from scratch.
                fetchHistoryTail(session, true, true)
                return
            }
            val frames = authenticatedCurrentFrames(allFrames, sessionId)
            if (frames.isNotEmpty()) {
                val cachedTail = if (reset && ownerUserId != null) {
                    withContext(Dispatchers.IO) { store.newestFrames(ownerUserId, sessionId, 1000).frames }
                } else {
                    emptyList()
                }
                if (gen != streamGeneration || api.currentUserIdForStorage() != ownerUserId) return
                // Fetched frames come first, so distinctBy keeps them over cached frames with the
                // same sequence; frames from other epochs are dropped.
                val merged = (frames + cachedTail)
                    .filter { it.frame.streamEpoch() == epochPolicy.current(sessionId) }
                    .distinctBy { it.sequence }
                    .sortedBy { it.sequence }
                val hasContent = merged.any { it.frame.optString("kind") in listOf("content", "history_reconcile") }
                // The state is rebuilt only when the page has content, so an empty reset page
                // never wipes an existing transcript.
                if (reset && hasContent) {
                    if (sessionId == executionTargetId()) dropDetachedWindow()
                    streamStates[sessionId] = CursorSessionState(session).copy(serverHasOlder = serverHasOlder)
                    val execution = executionSession
                    if (execution != null && sessionId != execution.id) {
                        sourcePreviewState = CursorSessionState(session)
                    }
                }
                reduceFrames(merged, sessionId)
                if (hasContent) PushReadEvidence.fetched(readEvidence)
                if (reset) {
                    // Reducing may overwrite serverHasOlder, so the value from the backward page
                    // is put back.
                    streamStates[sessionId]?.takeIf { it.serverHasOlder != serverHasOlder }?.let { state ->
                        streamStates[sessionId] = state.copy(serverHasOlder = serverHasOlder)
                        publishStreams()
                    }
                }
                if (ownerUserId != null) {
                    withContext(Dispatchers.IO) { store.appendFrames(ownerUserId, sessionId, frames, owner) }
                }
                if (sessionId == executionTargetId()) refreshArchiveBounds(sessionId)
            }
            windowSettled = true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (gen == streamGeneration && sessionId == executionTargetId()) {
                lastHistoryReadError = e
                // Failure is shown only when there is no transcript to fall back on.
                if (streamStates[sessionId]?.transcript.isNullOrEmpty()) {
                    recordHistoryFailure(null, e)
                    _historyState.value = "failed"
                }
            }
        } finally {
            if (gen == streamGeneration && sessionId == executionTargetId()) {
                _paperLoading.value = false
            }
        }
        lastCatchUpMs = System.currentTimeMillis()
    }
}
