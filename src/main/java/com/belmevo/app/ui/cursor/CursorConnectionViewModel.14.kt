package com.belmevo.app.ui.cursor

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.crypto.E2EKeyStore
import com.belmevo.app.data.local.PreferencesManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class CursorConnectionViewModel(
    private val keyStore: E2EKeyStore,
    private val prefs: PreferencesManager,
    internal val store: CursorSessionStore,
    private val delivery: CursorReliableDelivery,
) : ViewModel() {
    private var awaitingFirstRecord = false

    private var contextCheckpoint: CursorContextCheckpoint? = null

    internal var executionSession: CursorSession? = null

    private var historyFailedReceipt = false

    internal var historyReceipt: Boolean? = null

    private var historyRequestId: String? = null

    private var lastHistoryErrorCode: String? = null

    private var olderHistoryCode: String? = null

    private var olderHistoryReanchor = false

    internal var olderHistoryRequest: String? = null

    internal var olderHistoryStartCursor: Pair<String?, Long>? = null

    internal var pendingAccount: String? = null

    private var rebuildStartedAt: Long = 0L

    internal var rebuildingEpoch = false

    internal var sourcePreviewState: CursorSessionState? = null

    private var sourceScopeUnverified = false

    private var windowSettled = false

    private lateinit var state: StateFlow<CursorSessionState>

    internal val _historyState = MutableStateFlow("idle")

    private val _sourceMissing = MutableStateFlow(false)

    private val sourceMissing: StateFlow<Boolean> = _sourceMissing.asStateFlow()

    private val seenContentSessions = mutableSetOf<String>()

    internal val _detachedWindow = MutableStateFlow<CursorDetachedWindow?>(null)

    internal val streamEpochs = mutableMapOf<String, String>()

    internal val epochPolicy = CursorStreamEpochPolicy()

    private val _turnWasInterrupted = MutableStateFlow(false)

    internal var pendingSends: List<CursorPendingSend> = emptyList()

    private val _stopRequestedTarget = MutableStateFlow<String?>(null)

    internal val _sourceHasNewContent = MutableStateFlow(false)

    companion object

    /**
     * Folds stored stream frames of [start]'s session into a new state and keeps the
     * history, source-preview, stop and delivery bookkeeping in step with them.
     */
    private fun foldFrames(start: CursorSessionState, frames: List<CursorStoredFrame>): CursorSessionState {
        val id = start.session.id
        var state = start
        for (frame in frames) {
            if (!frameBelongsTo(frame.frame, id)) continue
            // A frame that fails to open is skipped rather than stopping the fold.
            val event = runCatching {
                CursorProtectedEvent.open(frame.frame, keyStore, prefs.e2eProtectionRequired)
            }.getOrNull() ?: continue
            // The opened event is checked again because its session can differ from the raw
            // frame's. Both must match.
            if (!frameBelongsTo(event, id)) continue
            val epoch = streamEpoch(frame.frame)
            if (!epochPolicy.accepts(id, epoch)) continue
            val knownEpoch = streamEpochs[id]
            // Only a known epoch replaced by a different one counts as a change. The first epoch
            // seen for a session is just recorded.
            val epochChanged = epoch != null && knownEpoch != null && knownEpoch != epoch
            // Already folded unless the stream epoch moved on.
            if (!epochChanged && frame.sequence > 0L && frame.sequence <= state.lastSequence) continue

            val isReset = frame.frame.optString("kind") == "history_reset"
            if (isReset || epochChanged) {
                // A reset rebuilds from the bare session and discards everything folded so far,
                // including earlier frames in this batch.
                state = CursorSessionState(start.session)
                if (id == executionTargetId()) {
                    _detachedWindow.value = null
                    // Repeated resets during one rebuild keep the first start time.
                    if (!rebuildingEpoch) {
                        rebuildStartedAt = System.currentTimeMillis()
                    }
                    rebuildingEpoch = true
                }
            }
            if (epoch != null) {
                // This is stored after the comparison above, so the next frame is compared with
                // this epoch.
                streamEpochs[id] = epoch
            }

            val execution = executionSession
            // With no execution session, no frame is treated as a source preview.
            val isSourcePreview = execution != null && id != execution.id
            if (isSourcePreview) {
                // A stored preview is reused only when it belongs to this same session.
                var preview = sourcePreviewState?.takeIf { it.session.id == id }
                    ?: CursorSessionState(start.session)
                if (isReset || epochChanged) {
                    preview = CursorSessionState(start.session)
                }
                if (frame.sequence > 0L) {
                    // The sequence is attached before reducing so the preview can order events.
                    // The main state attaches it again below.
                    event.put("_sequence", frame.sequence)
                }
                sourcePreviewState = CursorProtectedEvent.reduce(preview, event)
            }
            // The reconcile filter runs after the preview reduce, so the source preview keeps
            // every reconciled event. Only the main state below gets the list trimmed to the
            // inherited scope, because the payload is edited in place.
            if (isSourcePreview && event.optString("kind") == "history_reconcile") {
                // Keep only reconciled events that fall inside the inherited source scope.
                val payload = event.optJSONObject("payload")
                val events = payload?.optJSONArray("events") ?: JSONArray()
                val inherited = JSONArray()
                for (i in 0 until events.length()) {
                    val item = events.optJSONObject(i) ?: continue
                    // isInherited reads the event's payload, so each item is wrapped as one.
                    if (CursorSourceScopePolicy.isInherited(JSONObject().put("payload", item), contextCheckpoint)) {
                        inherited.put(item)
                    }
                }
                payload?.put("events", inherited)
            }
            // Content outside the inherited scope stays out of the main state but still advances
            // lastSequence, so the sequence check above skips it on the next fold.
            if (isSourcePreview && frame.frame.optString("kind") == "content") {
                val offset = CursorSourceScopePolicy.lineOffset(event)
                if (!CursorSourceScopePolicy.isInherited(event, contextCheckpoint)) {
                    val checkpoint = contextCheckpoint
                    if (checkpoint != null && offset != null) {
                        // An offset at or past the checkpoint counts as new source content. An
                        // earlier offset, or a missing checkpoint or offset, marks the scope as
                        // unverified.
                        if (offset >= checkpoint.offset) {
                            _sourceHasNewContent.value = true
                        } else {
                            sourceScopeUnverified = true
                        }
                    } else {
                        sourceScopeUnverified = true
                    }
                    if (frame.sequence > 0L) {
                        state = state.copy(lastSequence = maxOf(state.lastSequence, frame.sequence))
                    }
                    continue
                }
            }

            if (frame.sequence > 0L) {
                event.put("_sequence", frame.sequence)
            }
            state = CursorProtectedEvent.reduce(state, event)

            if (id == executionTargetId()) {
                val payload = event.optJSONObject("payload")
                val kind = event.optString("kind")
                val requestId = payload?.stringOrNull("requestId") ?: event.stringOrNull("requestId")
                val error = payload?.stringOrNull("error")
                val ok = if (kind == "history_refresh_result" && payload != null) payload.optBoolean("ok") else null
                // Once a session has shown a transcript it stays in the set, even if a later reset
                // empties it.
                if (state.transcript.isNotEmpty()) {
                    seenContentSessions.add(id)
                }
                val seenContent = seenContentSessions.contains(id)
                val activeRead = CursorHistoryHealthPolicy.belongsToActiveRead(kind, requestId, historyRequestId)
                if (activeRead) {
                    val received = kind == "history_refresh_result" && ok == true
                    // During an active read, any kind other than a successful refresh result
                    // records a failed receipt.
                    historyReceipt = received
                    if (!received) {
                        historyFailedReceipt = true
                        lastHistoryErrorCode = error
                    }
                }
                val nextHistory = CursorHistoryHealthPolicy.nextState(
                    _historyState.value, kind, ok, error, requestId, historyRequestId,
                    state.transcript.isNotEmpty(), seenContent,
                )
                if (kind == "history_reconcile" || (activeRead && ok == true)) {
                    awaitingFirstRecord = false
                } else if (activeRead &&
                    CursorHistoryHealthPolicy.isNotYetWritten(error, state.transcript.isNotEmpty(), seenContent)
                ) {
                    awaitingFirstRecord = true
                }
                _sourceMissing.value = CursorHistoryHealthPolicy.sourceMissing(
                    _sourceMissing.value, kind, ok, error, requestId, historyRequestId,
                    state.transcript.isNotEmpty(),
                )
                if (nextHistory == "failed" &&
                    CursorHistoryHealthPolicy.isReadFailure(kind, ok, error, requestId, historyRequestId)
                ) {
                    recordHistoryFailure(error, null)
                }
                if (kind == "history_reconcile") {
                    rebuildingEpoch = false
                    windowSettled = true
                } else if (nextHistory == "failed" && _historyState.value != "failed") {
                    rebuildingEpoch = false
                }
                _historyState.value = nextHistory
            }

            if (id == executionTargetId() &&
                event.optString("kind") in listOf("history_page", "history_window", "history_reset", "history_reconcile")
            ) {
                val payload = event.optJSONObject("payload")
                val requestId = payload?.stringOrNull("requestId") ?: event.stringOrNull("requestId")
                // A page without a requestId ends the older-history request only once the cursor
                // has moved from where that request started.
                if (requestId == olderHistoryRequest ||
                    requestId == null && (state.olderCursor to state.oldestSequence) != olderHistoryStartCursor
                ) {
                    olderHistoryRequest = null
                }
            }

            if (id == executionTargetId() && olderHistoryReanchor &&
                event.optString("kind") in setOf("history_window", "history_reconcile")
            ) {
                event.optJSONObject("payload")?.takeIf { it.has("before") }?.let { payload ->
                    state = state.copy(olderCursor = payload.optJSONObject("before")?.toString())
                }
            }

            if (id == executionTargetId() && event.optString("kind") == "request_error") {
                val payload = event.optJSONObject("payload")
                val requestId = payload?.stringOrNull("requestId") ?: event.stringOrNull("requestId")
                // A null requestId never matches, even when no older request is pending.
                if (requestId != null && requestId == olderHistoryRequest) {
                    olderHistoryCode = payload?.stringOrNull("error") ?: payload?.stringOrNull("code")
                    olderHistoryRequest = null
                }
            }

            val payload = event.optJSONObject("payload")
            val block = payload?.optJSONObject("block")
            if (event.optString("kind") == "delivery") {
                val account = pendingAccount
                val stop = account?.let { store.loadStop(it, id) }
                if (stop != null) {
                    if (CursorStopPolicy.isSettled(
                            event.optString("kind"),
                            payload?.optString("state"),
                            frame.sequence,
                            stop.optLong("afterSequence", Long.MAX_VALUE),
                            streamEpoch(frame.frame),
                            stop.stringOrNull("streamEpoch"),
                        )
                    ) {
                        // account is non-null here, because the stop was loaded with it.
                        store.saveStop(requireNotNull(account), id, null)
                        // The turn is flagged as interrupted only when this session is the one a
                        // stop was requested for.
                        if (_stopRequestedTarget.value == id) {
                            _stopRequestedTarget.value = null
                            _turnWasInterrupted.value = true
                        }
                    }
                }
                val intentId = payload?.stringOrNull("intentId") ?: event.stringOrNull("intentId")
                // A delivery matches a submitted send for this session, or for the canonical
                // session its receipt names.
                val send = pendingSends.firstOrNull {
                    it.intentId == intentId && it.submitted &&
                        (it.sessionId == id || it.receipt?.canonicalSessionId == id)
                }
                val deliveryState = payload?.stringOrNull("state")
                // States that need an authoritative read go to reconcile instead of being recorded
                // as a receipt.
                if (send != null && deliveryState != null && account != null &&
                    CursorStreamDeliveryPolicy.needsAuthoritativeRead(deliveryState)
                ) {
                    delivery.reconcile(send.intentId)
                } else if (send != null && deliveryState != null && account != null && payload != null) {
                    val receipt = CursorDeliveryReceipt(
                        send.intentId,
                        send.sessionId,
                        send.receipt?.sourceDeviceId ?: start.session.sourceDeviceId,
                        deliveryState,
                        payload.stringOrNull("canonicalSessionId") ?: send.receipt?.canonicalSessionId,
                        payload.optBoolean("safeToRetry", false),
                        payload.stringOrNull("failureCode"),
                        payload.stringOrNull("deliveryCode") ?: payload.stringOrNull("code"),
                        payload.stringOrNull("error"),
                    )
                    // The receipt is written asynchronously, and the fold does not wait for it.
                    viewModelScope.launch {
                        delivery.recordReceipt(account, receipt)
                    }
                }
            }

            // An echoed user chunk shows the prompt reached ACP, and this session becomes the
            // canonical one.
            if (block?.optString("sessionUpdate") == "user_message_chunk") {
                // The intentId is taken from the event first, then the payload, then the block.
                val intentId = event.stringOrNull("intentId")
                    ?: payload?.stringOrNull("intentId")
                    ?: block?.stringOrNull("intentId")
                val send = pendingSends.firstOrNull {
                    it.intentId == intentId && it.submitted &&
                        (it.sessionId == id || it.receipt?.canonicalSessionId == id)
                }
                if (send != null) {
                    val account = pendingAccount
                    val receipt = CursorDeliveryReceipt(
                        send.intentId,
                        send.sessionId,
                        send.receipt?.sourceDeviceId ?: start.session.sourceDeviceId,
                        "acceptedByACP",
                        id,
                    )
                    if (account != null) {
                        viewModelScope.launch {
                            delivery.recordReceipt(account, receipt)
                        }
                    }
                }
            }
        }
        return state
    }
}
