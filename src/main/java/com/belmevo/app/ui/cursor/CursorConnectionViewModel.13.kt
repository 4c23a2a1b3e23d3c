package com.belmevo.app.ui.cursor

import androidx.lifecycle.ViewModel
import com.belmevo.app.data.crypto.E2EKeyStore
import com.belmevo.app.data.local.PreferencesManager
import com.belmevo.app.util.L10n
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import org.json.JSONObject

internal class CursorConnectionViewModel(
    private val keyStore: E2EKeyStore,
    private val prefs: PreferencesManager,
) : ViewModel() {

    val _selected = MutableStateFlow<CursorSession?>(null)
    private val state: StateFlow<CursorSessionState>
    val _detachedWindow = MutableStateFlow<CursorDetachedWindow?>(null)
    val streamStates = mutableMapOf<String, CursorSessionState>()
    val epochPolicy = CursorStreamEpochPolicy()
    var pendingSends: List<CursorPendingSend> = emptyList()
    val retryingIntents = mutableSetOf<String>()
    var executionSession: CursorSession? = null
    var sourceSession: CursorSession? = null
    private var sourceScopeUnverified = false

    private fun historyPageFrames(response: JSONObject, target: String): List<CursorStoredFrame> {
        val events = response.optJSONArray("events") ?: JSONArray()
        val frames = mutableListOf<CursorStoredFrame>()
        for (i in 0 until events.length()) {
            // One malformed envelope throws and rejects the whole history page.
            val envelope = events.optJSONObject(i) ?: error("cursor_history_malformed_envelope")
            val frame = envelope.optJSONObject("frame") ?: error("cursor_history_malformed_frame")
            if (frameBelongsTo(frame, target)) {
                // The stream sequence wins; the envelope's transport sequence is only a fallback.
                frames.add(CursorStoredFrame(frame.optLong("cursorStreamSequence", envelope.optLong("sequence", 0L)), frame))
            }
        }
        return frames
    }

    /**
     * Frames must pass the epoch policy and also carry the current epoch for the target, so older
     * accepted epochs are dropped.
     */
    fun authenticatedCurrentFrames(frames: List<CursorStoredFrame>, target: String): List<CursorStoredFrame> =
        frames.filter { stored ->
            if (!frameBelongsTo(stored.frame, target)) return@filter false
            // The expected source comes from execution, then selected, then source session, and
            // only when that session's id equals the target.
            val expectedSource = executionSession?.takeIf { it.id == target }?.sourceDeviceId
                ?: (_selected.value?.takeIf { it.id == target } ?: sourceSession?.takeIf { it.id == target })?.sourceDeviceId
            val frameSource = stored.frame.stringOrNull("sourceDeviceId")
            // A missing source id on either side is not a mismatch; only two different ids reject
            // the frame.
            if (frameSource != null && expectedSource != null && frameSource != expectedSource) return@filter false
            val inner = CursorProtectedEvent.open(stored.frame, keyStore, prefs.e2eProtectionRequired)
            val type = inner.optString("type")
            val wellFormed = type == "cursor_event" && inner.optString("kind").isNotBlank() && inner.has("payload") ||
                type == "cursor_scm_result" && inner.has("result")
            // A malformed inner event throws and fails the whole batch rather than dropping the
            // one frame.
            if (!wellFormed) error("cursor_history_malformed_frame")
            val innerSource = inner.stringOrNull("sourceDeviceId")
            !(innerSource != null && expectedSource != null && innerSource != expectedSource) &&
                frameBelongsTo(inner, target) &&
                epochPolicy.accepts(target, streamEpoch(stored.frame))
        }.filter { streamEpoch(it.frame) == epochPolicy.current(target) }

    // Keeps cached frames up to the first one that can't be opened or isn't a well-formed event.
    private fun readableCachedPrefix(frames: List<CursorStoredFrame>, sessionId: String): List<CursorStoredFrame> {
        val readable = mutableListOf<CursorStoredFrame>()
        for (stored in frames) {
            if (!frameBelongsTo(stored.frame, sessionId)) continue
            // An unopenable frame ends the prefix, so nothing after it is kept, while frames of
            // other sessions are only skipped.
            val inner = runCatching { CursorProtectedEvent.open(stored.frame, keyStore, prefs.e2eProtectionRequired) }.getOrNull()
                ?: break
            if (!frameBelongsTo(inner, sessionId)) continue
            val end = inner.optString("type") == "cursor_event" && inner.optString("kind").isNotBlank() && inner.has("payload") ||
                inner.optString("type") == "cursor_scm_result" && inner.has("result")
            if (!end) break
            readable.add(stored)
        }
        return readable
    }

    fun frameBelongsTo(frame: JSONObject, sessionId: String): Boolean {
        // A top-level sessionId wins over the payload's, and a frame with neither never matches.
        val direct = frame.stringOrNull("sessionId") ?: frame.optJSONObject("payload")?.stringOrNull("sessionId")
        return direct == sessionId
    }

    fun reduceFrames(frames: List<CursorStoredFrame>, sessionId: String = executionTargetId()) {
        // Frames for a session that is none of execution, selected or source are ignored.
        val target = executionSession?.takeIf { it.id == sessionId } ?: _selected.value?.takeIf { it.id == sessionId } ?: sourceSession?.takeIf { it.id == sessionId } ?: return
        val batch = frames.filter { frameBelongsTo(it.frame, sessionId) }
        if (batch.isEmpty()) return
        val reduced = foldFrames(streamStates[sessionId] ?: CursorSessionState(target), batch)
        streamStates[sessionId] = reduced
        if (sessionId == executionTargetId()) trimDetachedLive(sessionId)
        publishStreams()
    }

    fun publishStreams() {
        // Nothing is published while no session is selected.
        val selected = _selected.value ?: return
        val targetId = executionTargetId()
        val target = streamStates[targetId] ?: CursorSessionState(executionSession ?: selected)
        val sourceTranscript = sourceSession?.let { streamStates[it.id]?.transcript.orEmpty() }.orEmpty()
        val continuation = sourceSession?.let { listOf(CursorTranscriptBlock("continuation:$targetId", "continuation", (if (L10n.isZh()) "以下消息在 Cursor CLI 中继续" else "Continuing in Cursor CLI") + if (sourceScopeUnverified) "\n${L10n.cursorSourceScopeUnverified}" else "")) }.orEmpty()
        val detached = _detachedWindow.value
        // A detached window's blocks replace the target transcript, and the source transcript and
        // continuation marker stay in front.
        val transcript = CursorPendingOverlayPolicy.apply(
            sourceTranscript + continuation + (detached?.blocks ?: target.transcript),
            pendingSends,
            selected.id,
            L10n.isZh(),
            L10n.cursorNotSent,
            retryingIntents,
        )
        // The oldest sequence follows the detached window when one is shown.
        val oldest = detached?.oldest ?: target.oldestSequence
        publishFolded(target.copy(transcript = transcript, oldestSequence = oldest))
    }

    companion object
}
