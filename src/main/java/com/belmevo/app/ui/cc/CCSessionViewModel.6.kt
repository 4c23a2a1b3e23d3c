package com.belmevo.app.ui.cc

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.crypto.E2ECodec
import com.belmevo.app.data.media.PhoneMediaRefusalLedger
import com.belmevo.app.data.media.PhoneMediaSendFailure
import com.belmevo.app.data.model.CCAskRequest
import com.belmevo.app.data.model.CCFrame
import com.belmevo.app.data.model.CCSubagentRosterAgent
import com.belmevo.app.ui.components.EngineModelStore
import com.belmevo.app.util.L10n
import com.belmevo.app.util.indicatesUnresumableSession
import com.belmevo.app.util.isCanonicalSessionUuid
import com.belmevo.app.util.isClaudeApiErrorNotice
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * ViewModel for a Claude Code session. Committed messages come from the server's
 * canonical transcript; the live frame stream triggers re-syncs and feeds a transient
 * streaming preview.
 */
class CCSessionViewModel(
    private val e2eCodec: E2ECodec,
    private val agentDisplayMode: AgentDisplayMode,
    private val engineModels: EngineModelStore,
    // The engine this conversation runs on; fixed for the life of this ViewModel.
    val engine: String,
) : ViewModel() {

    // ── Transient live streaming preview from stream delta frames. ──
    private val streamText = sortedMapOf<Int, StringBuilder>()
    private val streamThinking = sortedMapOf<Int, StringBuilder>()

    // ── Optimistic user bubbles (not yet in the canonical transcript). ──
    private val pending = mutableListOf<PendingBubble>()
    private val accessoryAdapter = CCAccessoryAdapter()

    private var anchored = false
    private val _syncState = MutableStateFlow<CCSyncState>(CCSyncState.Syncing)

    private val _fatalError = MutableStateFlow<String?>(null)

    // The live terminal prompt the desktop is showing (a permission prompt or an
    // approval). Non-null ⇒ the composer swaps into a terminal-prompt mode.
    private val _pendingTermPrompt = MutableStateFlow<CCFrame.TermPrompt?>(null)

    // The subagents the bridge reports as currently running.
    private val _subagentRoster = MutableStateFlow<List<CCSubagentRosterAgent>>(emptyList())
    private val subagentRosterExpanded = MutableStateFlow(false)

    // A control request pending on the desktop that is not handled as an ask bubble.
    private val _pendingQuestion = MutableStateFlow<CCFrame.ControlRequest?>(null)

    // The composer-anchored ask bubble state, seeded from a control request, an
    // AskUserRequest frame or a terminal ask prompt.
    private val _activeAsk = MutableStateFlow<CCAskRequest?>(null)

    private var workingSinceMs = 0L
    private var isWorkingTurn = false
    private var officialTuiVerb: String? = null
    private var officialTuiElapsed = false
    private var officialTuiTip: String? = null
    private var officialTuiTokens: Int? = null
    private var liveUsageTokens = 0
    private var pushHealthy = false
    private var degradedPollJob: Job? = null
    private var degradedDeadlineJob: Job? = null
    private var lastFrameAt: Long = 0L
    private var lastKnownEntryCount: Int? = null
    private var pendingRealSessionId: String? = null
    private val mediaRefusals = PhoneMediaRefusalLedger()

    // Set when a TermTurn frame reports that the turn stopped outside this client.
    private var turnEndedExternally = false

    // The remote-session id this chat is bound to; "new" until one is assigned.
    private var sessionId: String = "new"

    fun applyFrame(frame: CCFrame) {
        // Every frame counts as activity, including frames that fall through to Unit.
        lastFrameAt = now()
        when (frame) {
            CCFrame.StreamOpen -> {
                viewModelScope.launch {
                    verifyAskResult()
                    watchStream()
                    // Reads are retried only once a session id is bound.
                    if (sessionId != "new") {
                        retryReadsNow()
                    }
                    resumeWaiting()
                }
            }
            is CCFrame.SystemInit -> {
                val realSessionId = frame.sessionId
                // Only a canonical UUID is adopted, and only while still unbound. It is held as
                // pending while startSync runs rather than replacing sessionId here.
                if (sessionId == "new" && realSessionId != null && isCanonicalSessionUuid(realSessionId)) {
                    pendingRealSessionId = realSessionId
                    startSync()
                }
            }
            is CCFrame.ModelInfo -> {
                engineModels.applyModel("cc", frame.model, frame.effort, frame.serviceTier, sessionId)
            }
            is CCFrame.TranscriptAppend -> {
                applyAppend(frame)
                markProgress()
            }
            is CCFrame.TranscriptHint -> {
                // Only media_ready hints act, and only when they carry a start index.
                if (frame.reason == "media_ready") {
                    frame.startIndex?.let { refreshMediaEntry(it, true) }
                }
            }
            CCFrame.TranscriptReset -> {
                invalidateTodoGeneration()
                invalidateArchive()
                scheduleHistoryRead(true)
            }
            is CCFrame.WatchOk -> {
                // Push is healthy again, so the degraded deadline and poll jobs stop before the
                // watchdog is rearmed.
                recoverLoadedMedia()
                pushHealthy = true
                degradedDeadlineJob?.cancel()
                degradedDeadlineJob = null
                degradedPollJob?.cancel()
                degradedPollJob = null
                armWatchOkWatchdog(frame.periodic)
                lastKnownEntryCount = frame.entryCount
                _syncState.value = CCSyncState.Live
                refreshCatchUpCaption()
                // Only the cc engine with a bound, non-blank session is marked live.
                if (engine == "cc" && sessionId != "new" && sessionId.isNotBlank()) {
                    agentDisplayMode.markSessionLive("cc")
                }
                // A count that differs either way triggers a read, and only a count below the
                // committed end forces a full re-read. When the counts match and the transcript is
                // anchored, any earlier load-failed error is cleared.
                if (frame.entryCount != getCommittedEnd()) {
                    // A server transcript shorter than what is committed locally needs a full re-read.
                    scheduleHistoryRead(frame.entryCount < getCommittedEnd())
                } else if (anchored) {
                    clearFatal(L10n.transcriptLoadFailed)
                }
            }
            CCFrame.WatchFailed -> {
                _syncState.value = CCSyncState.Syncing
                pushHealthy = false
                // Polling takes over until a WatchOk arrives.
                startDegradedPolling()
            }
            is CCFrame.StreamTextDelta -> {
                // Deltas are decrypted with the stream session id, which may differ from sessionId
                // before binding.
                val text = e2eCodec.decryptDelta(streamSessionId(), frame.text)
                // The sorted map keeps preview blocks in index order even if deltas arrive out of
                // order.
                streamText.getOrPut(frame.index) { StringBuilder() }.append(text)
                armWorkingFromEngineSignal()
                rebuild()
            }
            is CCFrame.StreamThinkingDelta -> {
                val text = e2eCodec.decryptDelta(streamSessionId(), frame.text)
                streamThinking.getOrPut(frame.index) { StringBuilder() }.append(text)
                armWorkingFromEngineSignal()
                rebuild()
            }
            is CCFrame.Assistant -> markProgress()
            is CCFrame.ToolUse -> markProgress()
            is CCFrame.ToolResult -> markProgress()
            is CCFrame.ToolProgress -> markProgress()
            is CCFrame.Status -> {
                // Idle ends the turn and drops the preview. A history read then brings in the
                // committed messages that replace it.
                if (frame.state == "idle") {
                    isWorkingTurn = false
                    clearStreaming()
                    scheduleHistoryRead()
                } else {
                    armWorkingFromEngineSignal()
                }
                rebuild()
            }
            is CCFrame.Usage -> {
                // Usage overwrites the count rather than adding to it.
                liveUsageTokens = frame.outputTokens
                markProgress()
                rebuild()
            }
            is CCFrame.SubagentRoster -> {
                if (_subagentRoster.value != frame.agents) {
                    _subagentRoster.value = frame.agents
                }
                // The roster collapses when it is hidden so it does not reappear expanded.
                if (!CCSubagentRosterPolicy.shouldShow(frame.agents)) {
                    subagentRosterExpanded.value = false
                }
            }
            is CCFrame.TuiStatus -> {
                // A blank verb leaves the previous verb and tip in place and does not mark the
                // turn as working.
                if (!frame.verb.isNullOrBlank()) {
                    officialTuiVerb = frame.verb
                    officialTuiTip = frame.tip
                    isWorkingTurn = true
                    markProgress()
                }
                frame.elapsedSeconds?.let {
                    officialTuiElapsed = true
                    // Elapsed seconds become a start time, for example 30 seconds yields now minus
                    // 30000 ms.
                    workingSinceMs = CCOfficialTuiStatusPolicy.workingSinceMs(it)
                }
                // Zero or negative counts are ignored so the last positive figure stays shown.
                frame.outputTokens?.takeIf { it > 0 }?.let {
                    officialTuiTokens = it
                }
                rebuild()
            }
            is CCFrame.ResultError -> {
                if (PhoneMediaSendFailure.isRefusal(frame.errors)) {
                    // A refusal is pinned on a bubble only when claimSentence() returns false.
                    if (!mediaRefusals.claimSentence()) {
                        // With a request id only the matching bubble is blamed; without one,
                        // the most recent failed or sending bubble.
                        val requestId = frame.requestId
                        val bubble = if (requestId != null) {
                            pending.firstOrNull { it.receipt.requestId == requestId }
                        } else {
                            pending.lastOrNull { it.failed || it.sending }
                        }
                        if (bubble != null) {
                            applyMediaRefusalToBubble(frame.errors, bubble.id)
                        }
                    }
                } else if (sessionId != "new" && frame.errors.indicatesUnresumableSession) {
                    selfHealUnresumable()
                } else if (isClaudeApiErrorNotice(frame.errors)) {
                    markRunnerDead(null)
                } else if (ccIsLiveTuiRefusal(frame.errors)) {
                    attachLiveTuiRefusal(ccLiveTuiRefusalDetail(frame.errors, L10n.isZh), frame.requestId)
                } else if (frame.requestId != null && pending.any { it.receipt.requestId == frame.requestId }) {
                    attachLiveTuiRefusal(frame.errors, frame.requestId)
                } else {
                    // A blank error still shows the generic not-delivered text.
                    markRunnerDead(frame.errors.ifBlank { L10n.ccNotDelivered })
                }
            }
            is CCFrame.SessionStatus -> {
                frame.live == false
                if (frame.state == "idle") {
                    isWorkingTurn = false
                    rebuild()
                }
            }
            is CCFrame.TermTurn -> {
                if (frame.running) {
                    turnEndedExternally = false
                    armWorkingFromEngineSignal()
                } else {
                    turnEndedExternally = true
                    isWorkingTurn = false
                }
                rebuild()
            }
            CCFrame.BridgeOffline -> {
                // Going offline while idle is not treated as a dead runner.
                if (isWorkingTurn) {
                    markRunnerDead(L10n.ccBridgeWentOffline)
                }
            }
            CCFrame.BridgeOnline -> {
                viewModelScope.launch {
                    // The fatal error and offline notice are cleared before the stream is watched
                    // again.
                    _fatalError.value = null
                    clearNotice(L10n.ccBridgeWentOffline)
                    watchStream()
                    retryReadsNow()
                    resumeWaiting()
                }
            }
            is CCFrame.AskUserRequest -> {
                // The same request id arriving again does not reset the ask.
                if (_activeAsk.value?.requestId != frame.requestId) {
                    _activeAsk.value = CCAskRequest(frame.requestId, frame.questions)
                }
            }
            is CCFrame.AskUserResolved -> {
                if (_activeAsk.value?.requestId == frame.requestId) {
                    _activeAsk.value = null
                }
            }
            is CCFrame.ControlRequest -> {
                // A tui-ask request without nativeQuestionProtocol 2 cannot be answered from the
                // phone. A missing key reads as 0, and malformed inputJson throws a JSONException
                // out of applyFrame.
                if (frame.toolName == "AskUserQuestion" &&
                    frame.controlRequestId.startsWith("tui-ask:") &&
                    JSONObject(frame.inputJson).optInt("nativeQuestionProtocol") != 2
                ) {
                    _pendingQuestion.value = null
                    _activeAsk.value = _activeAsk.value?.let {
                        // Both trailing flags are set true, the same state used when confirmation
                        // is unknown.
                        it.copy(it.requestId, it.questions, it.runner, true, true)
                    }
                    showNotice(L10n.ccAskBridgeUpdate)
                } else if (frame.toolName == "AskUserQuestion" &&
                    frame.controlRequestId.startsWith("tui-ask:") &&
                    frame.questions.isNotEmpty()
                ) {
                    _pendingQuestion.value = null
                    // A repeated frame for the same request keeps the existing ask, so answers
                    // already sent are not lost.
                    if (_activeAsk.value?.requestId != frame.controlRequestId) {
                        _activeAsk.value = CCAskRequest(
                            frame.controlRequestId,
                            frame.questions.map { question -> question.copy(nativeProtocol = true) },
                            true
                        )
                    }
                    // If nothing was sent yet, the flags reset so the user can answer. Otherwise
                    // the earlier submission is checked instead.
                    if (_activeAsk.value?.sentAnswers == null) {
                        _activeAsk.value = _activeAsk.value?.let {
                            it.copy(it.requestId, it.questions, it.runner, false, false)
                        }
                    } else {
                        viewModelScope.launch { verifyAskResult() }
                    }
                    persistAskDraft()
                } else {
                    _pendingQuestion.value = frame
                }
            }
            is CCFrame.ControlCancel -> {
                if (_pendingQuestion.value?.controlRequestId == frame.controlRequestId) {
                    _pendingQuestion.value = null
                }
                if (_activeAsk.value?.requestId == frame.controlRequestId) {
                    // A cancelled tui-ask is verified before it is dropped, since answers may
                    // already have landed.
                    if (frame.controlRequestId.startsWith("tui-ask:")) {
                        viewModelScope.launch { verifyAskResult() }
                    } else {
                        _activeAsk.value = null
                    }
                }
            }
            is CCFrame.CodexControlReceipt -> {
                val payload = JSONObject(frame.payloadJson)
                val ask = _activeAsk.value
                // Receipts for this ask's check use the id "tui-check:" followed by the ask's
                // request id.
                if (ask != null && payload.optString("controlRequestId") == "tui-check:" + ask.requestId) {
                    showNotice(L10n.ccAskBridgeUpdate)
                }
                val responseId = payload.optString("responseId")
                val next = CCAskReceiptPolicy.next(
                    payload.optString("controlRequestId"),
                    ask?.requestId,
                    responseId.takeIf { it.isNotBlank() },
                    ask?.attemptId,
                    payload.optBoolean("ok"),
                    payload.optString("status")
                )
                // Only runner asks react to receipts, and "ignore" leaves all state untouched.
                // "complete" closes the ask, "retryable" reopens it and any other result marks
                // confirmation as unknown.
                if (ask != null && ask.runner && next != "ignore") {
                    when (next) {
                        "complete" -> {
                            _activeAsk.value = null
                            clearNotice(L10n.ccAskConfirmUnknown)
                            scheduleHistoryRead()
                        }
                        "retryable" -> {
                            _activeAsk.value = ask.copy(ask.requestId, ask.questions, ask.runner, false, false)
                            clearNotice(L10n.ccAskConfirmUnknown)
                        }
                        else -> {
                            _activeAsk.value = ask.copy(ask.requestId, ask.questions, ask.runner, true, true)
                            showNotice(L10n.ccAskConfirmUnknown)
                        }
                    }
                    persistAskDraft()
                }
            }
            is CCFrame.TermPrompt -> {
                accessoryAdapter.present(frame)
                if (isTermAskQuestion(frame)) {
                    _pendingTermPrompt.value = null
                    if (_activeAsk.value?.requestId != frame.promptId) {
                        _activeAsk.value = termAsk(frame)
                    }
                } else {
                    _pendingTermPrompt.value = frame
                }
                publishAccessoryStatus()
            }
            is CCFrame.TermPromptGone -> {
                accessoryAdapter.promptGone(frame.promptId)
                if (_pendingTermPrompt.value?.promptId == frame.promptId) {
                    _pendingTermPrompt.value = null
                }
                val ask = _activeAsk.value
                // Only asks built from a terminal prompt (termId set) close when that prompt
                // disappears.
                if (ask != null && ask.termId != null && ask.requestId == frame.promptId) {
                    _activeAsk.value = null
                }
                publishAccessoryStatus()
            }
            is CCFrame.DeviceToolCall -> handleDeviceToolCall(frame)
            is CCFrame.DeliveryOutcome -> onDeliveryOutcome(frame)
            is CCFrame.SendReceipt -> {
                // Only an explicit false counts as failure, so a null ok is ignored.
                if (frame.ok == false) {
                    applyMediaRefusal(frame.error, frame.requestId)
                }
            }
            else -> Unit
        }
    }
}
