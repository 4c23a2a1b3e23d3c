package com.belmevo.app.ui.grok

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.crypto.E2ECodec
import com.belmevo.app.data.model.CCMedia
import com.belmevo.app.data.remote.QuanemexCloudAPI
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class GrokChatViewModel : ViewModel() {

    private val e2eCodec = E2ECodec()
    private val _open = MutableStateFlow<QuanemexCloudAPI.GrokSession?>(null)
    private val _blocks = MutableStateFlow<List<GrokBlock>>(emptyList())
    private val _pending = MutableStateFlow<QuanemexCloudAPI.GrokEvent?>(null)
    private val _confirming = MutableStateFlow(false)

    /** Lifecycle of the open session's current turn. */
    private var turnLifecycle = GrokTurnLifecycleState()

    /** Fold a session snapshot into the local turn lifecycle. */
    private fun applyWorking(s: QuanemexCloudAPI.GrokSession?) {
        updateTurnLifecycle(
            turnLifecycle.snapshot(
                activity = s?.activity,
                phase = s?.tuiPhase,
                phaseStartedAt = s?.phaseStartedAt,
                label = s?.tuiLabel,
                canClear = sendQueue.busy && turnLifecycle.localRequestId != null,
                nowMs = System.currentTimeMillis(),
            )
        )
    }

    internal fun beginLocalWaiting(requestId: String) {
        updateTurnLifecycle(
            turnLifecycle.phoneSend(
                requestId = requestId,
                nowMs = System.currentTimeMillis(),
            )
        )
    }

    /** Apply a live `activity_status`; inactive resets the turn lifecycle. */
    private fun applyActivityEvent(event: QuanemexCloudAPI.GrokEvent) {
        when (event.active) {
            false -> updateTurnLifecycle(GrokTurnLifecycleState())
            true -> updateTurnLifecycle(
                turnLifecycle.snapshot(
                    activity = "working",
                    phase = event.tuiPhase ?: event.phase,
                    phaseStartedAt = event.startedAt,
                    label = event.label,
                    canClear = sendQueue.busy && turnLifecycle.localRequestId != null,
                    nowMs = System.currentTimeMillis(),
                )
            )
            // A missing active flag changes nothing.
            null -> Unit
        }
    }

    /** Live events held back while a history catch-up read is running. */
    private val heldCatchUpEvents = GrokHistoryLiveGate<QuanemexCloudAPI.GrokEvent>()

    /** True when live media refs can be read through `history_media`. */
    private var historyMediaCapable = false
    /** Source epoch used for history media requests. */
    private var sourceEpoch: String? = null
    /** Set when a live media read has to wait for the running history read. */
    private var liveMediaReadQueued = false
    private var historyInFlight = false
    /**
     * These must be set before any live event arrives; reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var historyState: GrokHistorySyncState
    private lateinit var requestScope: GrokHistoryRequestScope
    private lateinit var sendQueue: GrokSendQueue

    private fun ingestLive(event: QuanemexCloudAPI.GrokEvent, replayText: String? = null) {
        when (event.kind) {
            "history_snapshot", "history_media" -> return
            "send_receipt" -> {
                applySendReceipt(event)
                return
            }
            "done", "turn_completed", "turn_ended" -> {
                updateTurnLifecycle(GrokTurnLifecycleState())
                refresh()
                return
            }
            "cancelled" -> {
                updateTurnLifecycle(GrokTurnLifecycleState())
                refresh()
                return
            }
            "activity_status" -> {
                applyActivityEvent(event)
                return
            }
            "control_request" -> {
                _pending.value = event
                // A new prompt always starts unconfirmed.
                _confirming.value = false
                return
            }
            "control_resolved" -> {
                // Only clear the card we're actually showing.
                if (event.promptId == _pending.value?.promptId && event.ok == true) {
                    _pending.value = null
                    _confirming.value = false
                }
                return
            }
        }
        // A live error that is not control noise ends the visible turn.
        if (
            replayText == null &&
            event.kind == "error" &&
            !GrokTranscriptPolicy.isControlNoise(event.text)
        ) {
            // Only a live error resets the turn; a replayed error leaves the current lifecycle
            // alone.
            updateTurnLifecycle(GrokTurnLifecycleState())
        }
        // Without an open session, content events are dropped after lifecycle handling.
        val s = _open.value ?: return
        val plaintext = replayText ?: e2eCodec.decryptEntryText(s.key, event.text)
        if (replayText == null && (GrokTranscriptPolicy.isDisplayableKind(event.kind) ||
                event.kind == "tool_call_update")
        ) {
            // Text, thought and user chunks are held without a source id; other kinds keep
            // event.id so the gate can match them against history rows.
            val sourceId = if (event.kind == "text" || event.kind == "thought" || event.kind == "user") null else event.id
            val held = GrokHistoryLiveGate.Held(event, event.seq, sourceId, plaintext)
            // Returns early when a catch-up history read is running; the event comes back later
            // with replayText set, so replays skip decryption, this hold and the error reset.
            if (heldCatchUpEvents.hold(held, requestScope)) return
        }
        val media = (if (event.kind == "user" || event.kind == "text") event.media else null).orEmpty()
        // A media-only event adds no text row. Otherwise text is ingested first, so the new row
        // can become the media target.
        if (media.isNotEmpty() && plaintext.isBlank()) {
            attachLiveMedia(event, media)
        } else {
            ingestLiveText(event, plaintext, s.key)
            if (media.isNotEmpty()) attachLiveMedia(event, media)
        }
    }

    private fun attachLiveMedia(
        event: QuanemexCloudAPI.GrokEvent,
        media: List<CCMedia>,
    ) {
        val blocks = _blocks.value
        // The target is an index into the cached copies, so it is valid for blocks only because
        // map keeps order and length.
        val target = GrokCachePolicy.liveMediaTarget(
            blocks = blocks.map(::toCached),
            messageId = event.mediaTurnId,
            eventKind = event.kind,
        )
        _blocks.value = if (target != null) {
            blocks.toMutableList().also { children ->
                children[target] = children[target].copy(
                    media = GrokCachePolicy.mergeMedia(children[target].media, media),
                )
            }
        } else {
            blocks + GrokBlock(
                id = "${event.seq}-${event.kind}",
                kind = event.kind,
                text = "",
                isUser = event.kind == "user",
                media = media,
                sourceId = event.mediaTurnId,
            )
        }
        // A live row landing during Loading moves the history state to Unknown.
        if (historyState == GrokHistorySyncState.Loading) {
            historyState = GrokHistorySyncState.Unknown
        }
        refreshOlderSlot()
        publishCanvas()
        // Only media whose state is null or "pending" and that carries a ref needs a read. Per-ref
        // history_media is used when the source supports it and an epoch is known; otherwise a
        // full catch-up read is used.
        val lazy = media.filter { it.state == null || it.state == "pending" }
        val refs = lazy.mapNotNull { it.ref }
        if (refs.isNotEmpty()) {
            val epoch = sourceEpoch
            if (historyMediaCapable && epoch != null) {
                requestHistoryMedia(refs, epoch)
                return
            }
            requestCanonicalReadForLiveMedia()
        }
    }

    private fun requestCanonicalReadForLiveMedia() {
        val sessionKey = _open.value?.key ?: return
        // Draft sessions are not read from history.
        if (GrokNewSessionPolicy.isDraft(sessionKey)) return
        // Defer while another history read is running.
        if (historyInFlight) {
            // Records the need for a read instead of starting a second one alongside the running
            // read.
            liveMediaReadQueued = true
            return
        }
        viewModelScope.launch {
            loadHistory(
                sessionKey,
                GrokHistoryPinReason.CATCH_UP,
            )
        }
    }

    private fun ingestLiveText(e: QuanemexCloudAPI.GrokEvent, text: String, key: String?) {
        // Merge consecutive chunks of the same block kind (agent prose).
        val tail = _blocks.value.lastOrNull()
        if (tail != null && !tail.isUser && GrokLivePaintPolicy.appendsToLast(tail.kind, e.kind)) {
            // User rows are never extended by later chunks.
            _blocks.value = _blocks.value.dropLast(1) +
                tail.copy(text = tail.text + text)
        } else {
            // Rows without an event id are keyed as "tool-<toolCallId>", so later updates find the
            // same row.
            val toolUpdateId = e.id ?: e.toolCallId?.let { "tool-$it" }
            when {
                (e.kind == "tool_call" || e.kind == "tool_call_update") && toolUpdateId != null -> {
                    // Tool updates rewrite the matching tool row instead of appending a new one.
                    val idx = _blocks.value.indexOfFirst { it.id == toolUpdateId }
                    // Blank tool text neither creates nor changes a row.
                    if (text.isNotBlank()) {
                        if (idx >= 0) {
                            val merged = _blocks.value.toMutableList()
                            merged[idx] = merged[idx].copy(
                                text = GrokLivePaintPolicy.toolUpdateText(
                                    merged[idx].text,
                                    text,
                                    e.toolTextMode,
                                ),
                            )
                            _blocks.value = merged
                        } else {
                            // An update with no matching row creates a tool_call row, with "Tool"
                            // as the base text.
                            _blocks.value = _blocks.value + GrokBlock(
                                id = toolUpdateId,
                                kind = "tool_call",
                                text = GrokLivePaintPolicy.toolUpdateText(
                                    "Tool",
                                    text,
                                    e.toolTextMode,
                                ),
                            )
                        }
                        if (historyState == GrokHistorySyncState.Loading) {
                            historyState = GrokHistorySyncState.Unknown
                        }
                        refreshOlderSlot()
                        publishCanvas()
                    }
                }
                // Reached only when no tool id could be formed; the tail tool row's text is
                // replaced, not appended.
                e.kind == "tool_call_update" &&
                    tail != null &&
                    (tail.kind == "tool_call" || tail.kind == "tool_call_update") &&
                    text.isNotBlank() -> {
                    _blocks.value = _blocks.value.dropLast(1) + tail.copy(text = text)
                }
                GrokTranscriptPolicy.isDisplayableKind(e.kind) && text.isNotBlank() -> {
                    val isUser = e.kind == "user"
                    if (isUser) {
                        // A user row already known by this source id only gets missing text filled in.
                        val idx = e.id?.let { id ->
                            _blocks.value.indexOfFirst { b -> (b.sourceId ?: b.id) == id }
                        } ?: -1
                        if (idx >= 0) {
                            val m = _blocks.value[idx]
                            if (m.text.isBlank()) {
                                val merged = _blocks.value.toMutableList()
                                merged[idx] = m.copy(text = text)
                                _blocks.value = merged
                                return
                            }
                            return
                        }

                        // The last row is a user send still waiting to be matched; an accepted
                        // merge only marks it delivered and records the source id.
                        val bareTail = _blocks.value.lastOrNull()
                        if (
                            bareTail != null &&
                            bareTail.isUser &&
                            GrokSendDeliveryPolicy.permitsUserTextMatch(
                                e.id,
                                bareTail.sourceId,
                                bareTail.delivery,
                            ) &&
                            GrokSendDeliveryPolicy.mergeIncomingUser(
                                bareTail.text,
                                bareTail.delivery,
                                text,
                            )
                        ) {
                            _blocks.value = _blocks.value.dropLast(1) + bareTail.copy(
                                delivery = "delivered",
                                sourceId = e.id ?: bareTail.sourceId,
                            )
                            persistCache(key)
                            return
                        }

                        val idxUser = _blocks.value.indexOfLast { it.isUser || it.kind == "user" }
                        if (
                            idxUser >= 0 &&
                            GrokSendDeliveryPolicy.permitsUserTextMatch(
                                e.id,
                                _blocks.value[idxUser].sourceId,
                                _blocks.value[idxUser].delivery,
                            )
                        ) {
                            val user = _blocks.value[idxUser]
                            // The echo check looks at the kinds of rows after the last user row.
                            val tailAfter = _blocks.value.drop(idxUser + 1).map { it.kind }
                            if (GrokSendDeliveryPolicy.liveUserIsEcho(
                                    user.text,
                                    user.delivery,
                                    tailAfter,
                                    text,
                                )
                            ) {
                                // An absorbed echo reads as delivered.
                                val base = if (
                                    GrokSendDeliveryPolicy.absorbsMacEcho(user.delivery)
                                ) {
                                    "delivered"
                                } else {
                                    user.delivery
                                }
                                val merged = _blocks.value.toMutableList()
                                merged[idxUser] = user.copy(
                                    delivery = base,
                                    sourceId = e.id ?: user.sourceId,
                                )
                                _blocks.value = merged
                                persistCache(key)
                                return
                            }
                        }
                    }
                    // Events without an id get "<seq>-<kind>", for example "42-text".
                    _blocks.value = _blocks.value + GrokBlock(
                        id = e.id ?: "${e.seq}-${e.kind}",
                        kind = e.kind,
                        text = text,
                        isUser = e.kind == "user",
                    )
                    if (historyState == GrokHistorySyncState.Loading) {
                        historyState = GrokHistorySyncState.Unknown
                    }
                    refreshOlderSlot()
                    publishCanvas()
                }
            }
        }
    }

    private fun handleDeviceTool(e: QuanemexCloudAPI.GrokEvent) {
        // Events without a call id or tool name are ignored.
        val callId = e.callId ?: return
        val tool = e.tool ?: return
        // The tool run is cancelled if the ViewModel is cleared.
        viewModelScope.launch {
            runDeviceTool(tool, this@GrokChatViewModel, callId, e)
        }
    }
}
