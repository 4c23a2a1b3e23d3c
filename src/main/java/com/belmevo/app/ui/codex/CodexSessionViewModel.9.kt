package com.belmevo.app.ui.codex

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.crypto.E2ECodec
import com.belmevo.app.data.local.AgentTranscriptCache
import com.belmevo.app.data.media.PhoneMediaRefusalLedger
import com.belmevo.app.data.media.PhoneMediaSendFailure
import com.belmevo.app.data.model.CCAskRequest
import com.belmevo.app.data.model.CCEntry
import com.belmevo.app.data.model.CCFrame
import com.belmevo.app.data.model.CCTranscriptSlice
import com.belmevo.app.ui.cc.CCArchiveDirtyRanges
import com.belmevo.app.ui.chat.TranscriptCatchUpWindow
import com.belmevo.app.util.L10n
import com.belmevo.app.util.indicatesCodexRunnerExitNotice
import com.belmevo.app.util.indicatesUnresumableSession
import com.belmevo.app.util.isCanonicalSessionUuid
import java.util.SortedMap
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds one Codex session's transcript and live state. applyFrame folds each incoming bridge frame
 * into it, and rebuild re-derives what is shown.
 */
class CodexSessionViewModel : ViewModel() {
    private companion object {
        val atomicCreatePreferencesLock = Any()
    }

    private var sessionId: String? = null

    private val e2eCodec = E2ECodec()

    val modelSettings: CodexSessionSettingsController
    private val threadGoal: CodexThreadGoalController

    private val engine: String

    private val accessoryAdapter = CodexAccessoryAdapter()

    private val entries = mutableListOf<CCEntry>()
    private val catchUpWindow = TranscriptCatchUpWindow()

    private var anchored = false
    private var detachedTail: DetachedTail? = null
    private var entriesVersion = 0
    private var lastKnownEntryCount: Int? = null
    private var watermarkLive = false
    private var watchOksSeen = 0L
    private val heldPaperFrames = CodexHistoryFrameBuffer()
    private var heldCommittedPaper: List<CodexBlock>? = null
    private var remoteGapHeld = false
    private var replayingPaperFrames = false
    private var turnEndedExternally = false
    private var latestWindowPrevious: CCTranscriptSlice? = null
    private var pendingRealSessionId: String? = null
    private var windowJob: Job? = null
    private var lastFrameAt = 0L

    private val transcriptWatch: CodexTranscriptWatchRecovery
    private val streamRebuild: CodexStreamRebuildCoalescer
    private val forwardStage: CodexForwardStage<CCEntry>
    private val transcriptCatchUp: CodexTranscriptCatchUp
    private val mediaRefusals: PhoneMediaRefusalLedger
    private val archiveDirty: CCArchiveDirtyRanges

    private val _observation = MutableStateFlow(CodexObservationLifecycle())
    private val objectStore = CodexObjectStore()
    private val liveSubagents = linkedMapOf<String, CodexSubagentActivity>()
    private val taggedMessages = CodexTaggedMessages()
    private val observationRevision = MutableStateFlow(0L)

    /**
     * A TreeMap keeps the per-index stream buffers in ascending index order, whatever order the
     * deltas arrive in.
     */
    private val streamText: SortedMap<Int, StringBuilder> = java.util.TreeMap()
    private val streamThinking: SortedMap<Int, StringBuilder> = java.util.TreeMap()
    private val liveReasoningSummaries = linkedMapOf<String, CodexBlock>()
    private var isWorkingTurn = false

    private val pending = mutableListOf<PendingBubble>()

    private val settledCanonicalUserIndexes = mutableSetOf<Int>()

    private val _syncState = MutableStateFlow<CodexSyncState>(CodexSyncState.Live)
    private val _activity = MutableStateFlow<CodexActivityState?>(null)
    val activity: StateFlow<CodexActivityState?> = _activity
    private val _fatalError = MutableStateFlow<String?>(null)
    private val _transientError = MutableStateFlow<String?>(null)
    private val _accountAdmissionNotice = MutableStateFlow<String?>(null)
    private val _authExpired = MutableStateFlow(false)
    private val _controls = MutableStateFlow(CodexControlState())
    private val controlResponseIds = mutableMapOf<String, String>()
    private val _questionDrafts =
        MutableStateFlow<Map<String, CodexQuestionDraft>>(emptyMap())
    private val _pendingTermPrompt = MutableStateFlow<CCFrame.TermPrompt?>(null)
    private val _activeAsk = MutableStateFlow<CCAskRequest?>(null)

    /**
     * Every frame updates lastFrameAt first, even one that is then held or ignored.
     */
    private fun applyFrame(frame: CCFrame) {
        lastFrameAt = now()
        // While history is held, remote paper frames are buffered instead of applied.
        if (CodexHistoryHoldPolicy.buffersRemoteFrames(
                pausedForegroundHasPaper = heldCommittedPaper != null,
                remoteGapHeld = remoteGapHeld,
                recoveryPaperReplaying = replayingPaperFrames,
            ) && CodexHistoryHoldPolicy.isRemotePaperFrame(frame)
        ) {
            // A held frame changes no other state here, and markProgress is not called for it.
            heldPaperFrames.add(frame)
            return
        }
        when (frame) {
            is CCFrame.SendReceipt -> {
                // Only an explicit false is a refusal. A missing ok flag is treated as no failure.
                if (frame.ok == false) applyMediaRefusalReceipt(frame.error, frame.requestId)
                return
            }
            is CCFrame.CodexSettings -> {
                modelSettings.observe(frame.json)
                return
            }
            is CCFrame.CodexGoal -> {
                threadGoal.observe(frame.json)
                return
            }
            CCFrame.StreamOpen -> {
                // Order matters: waiting sends resume and settings open before the watch starts. A
                // failing reconcile is swallowed so recoverPendingControl still runs.
                viewModelScope.launch {
                    resumeWaitingSends()
                    modelSettings.open(sessionId)
                    watchSession(sessionId)
                    runCatching { reconcile() }
                    recoverPendingControl()
                }
                return
            }
            is CCFrame.SystemInit -> {
                val realId = frame.sessionId
                // The real id is only recorded while this session is the "new" placeholder and the
                // id is canonical. sessionId itself is not changed here.
                if (this.sessionId == "new" && realId != null && isCanonicalSessionUuid(realId)) {
                    pendingRealSessionId = realId
                }
                return
            }
            is CCFrame.TranscriptAppend -> {
                applyAppend(frame)
                markProgress()
                return
            }
            is CCFrame.QuestionReplies -> { applyQuestionReplies(frame); return }
            is CCFrame.TranscriptHint -> {
                // A media_ready hint without a startIndex does nothing and does not fall through
                // to a catch-up.
                if (frame.reason == "media_ready") {
                    frame.startIndex?.let { refreshMediaEntry(it, true) }
                    return
                }
                transcriptCatchUp.request()
                return
            }
            // Every window, anchor and watermark field is cleared before the reconcile below, so
            // it starts from an empty view and not from stale counts.
            CCFrame.TranscriptReset -> {
                latestWindowPrevious = null
                windowJob?.cancel()
                windowJob = null
                settledCanonicalUserIndexes.clear()
                heldPaperFrames.clear()
                remoteGapHeld = false
                forwardStage.clear()
                catchUpWindow.reset()
                anchored = false
                lastKnownEntryCount = null
                watermarkLive = false
                questionContextRevision += 1
                archiveDirty.clear()
                // Cached older pages would describe the transcript from before the reset.
                AgentTranscriptCache.invalidateOlderPages(engine, sessionId)
                viewModelScope.launch { runCatching { reconcile(true) } }
                return
            }
            is CCFrame.WatchOk -> {
                recoverLoadedMedia()
                _syncState.value = CodexSyncState.Live
                // The watermark never goes down. Known 12 followed by WatchOk(10) keeps 12. The
                // first WatchOk after a reset just takes its own count.
                val previous = lastKnownEntryCount ?: frame.entryCount
                lastKnownEntryCount = maxOf(previous, frame.entryCount)
                watermarkLive = true
                watchOksSeen += 1
                transcriptWatch.received(now(), frame.periodic)
                // A reconcile is launched only when the policy gives a mode for the reported count
                // against committedEnd.
                if (CodexTranscriptSyncPolicy.modeForWatch(frame.entryCount, committedEnd) != null) {
                    viewModelScope.launch {
                        runCatching { reconcile() }
                    }
                }
                return
            }
            CCFrame.WatchFailed -> {
                _syncState.value = CodexSyncState.Syncing
                transcriptWatch.failed(now())
                transcriptCatchUp.request()
                return
            }
            is CCFrame.StreamTextDelta -> {
                val decrypted = e2eCodec.decryptDelta(sessionId, frame.text)
                // Replacing needs both itemId and turnId. Any other delta is appended to the plain
                // per-index buffer.
                if (frame.replace && frame.itemId != null && frame.turnId != null) {
                    taggedMessages.upsert(
                        frame.itemId,
                        frame.turnId,
                        frame.index,
                        decrypted,
                        frame.streaming == true,
                    )
                    // Tagged replacements do not set isWorkingTurn or call markProgress. Only
                    // plain deltas do.
                    refreshTaggedMessageMetadata()
                } else {
                    streamText.getOrPut(frame.index) { StringBuilder() }.append(decrypted)
                    isWorkingTurn = true
                    markProgress()
                }
                streamRebuild.schedule()
                return
            }
            is CCFrame.StreamThinkingDelta -> {
                streamThinking.getOrPut(frame.index) { StringBuilder() }
                    .append(e2eCodec.decryptDelta(sessionId, frame.text))
                isWorkingTurn = true
                markProgress()
                streamRebuild.schedule()
                return
            }
            is CCFrame.Assistant -> { markProgress(); return }
            is CCFrame.ToolUse -> {
                taggedMessages.upsertTool(frame.id, frame.name, frame.inputJson)
                markProgress()
                streamRebuild.schedule()
                return
            }
            is CCFrame.ToolResult -> {
                taggedMessages.upsertToolResult(frame.toolUseId, frame.content, frame.isError)
                markProgress()
                streamRebuild.schedule()
                return
            }
            is CCFrame.ToolProgress -> {
                markProgress()
                return
            }
            is CCFrame.Status -> {
                // An idle status always requests a catch-up. The activity change below only
                // applies without a snapshot, and otherwise the branch falls out of the when.
                if (frame.state == "idle") transcriptCatchUp.request()
                // Only applied while no observation snapshot is present.
                if (_observation.value.snapshot == null) {
                    if (frame.state == "idle") {
                        // Activity and streaming are cleared only when
                        // shouldClearCodexActivityState allows it.
                        if (shouldClearCodexActivityState(true, _activity.value?.isActive == true)) {
                            isWorkingTurn = false; setActivity(null); clearStreaming()
                        }
                    } else { clearAuthExpired(); isWorkingTurn = true; markProgress() }
                    rebuild(); return
                }
            }
            is CCFrame.Usage -> { markProgress(); return }
            is CCFrame.AccountStatus -> {
                if (frame.state == "ready") {
                    _authExpired.value = false
                    _accountAdmissionNotice.value = null
                } else {
                    val reason = CodexDeliveryFailure.reasonText(frame.reason)
                    if (reason != null) _accountAdmissionNotice.value = reason
                }
                rebuild()
                return
            }
            is CCFrame.AuthExpired -> {
                isWorkingTurn = false; setActivity(null); clearStreaming(); _authExpired.value = true
                _accountAdmissionNotice.value = CodexDeliveryFailure.reasonText(frame.reason)
                    ?: L10n.codexAuthExpiredNotice
                rebuild(); return
            }
            is CCFrame.ResultError -> {
                // The checks run in priority order. Unresumable-session healing is skipped for the
                // "new" placeholder.
                if (sessionId != "new" && frame.errors.indicatesUnresumableSession)
                    selfHealUnresumable()
                else if (frame.errors.indicatesCodexRunnerExitNotice) {
                    isWorkingTurn = false
                    setActivity(null)
                    rebuild()
                } else if (PhoneMediaSendFailure.isRefusal(frame.errors)) {
                    // When claimSentence returns true, no pending bubble is marked for this
                    // refusal.
                    if (mediaRefusals.claimSentence()) return
                    // Only the latest bubble that can still be retried or is confirming takes the refusal.
                    val target = pending.lastOrNull {
                        it.deliveryStatus.allowsRetry || it.deliveryStatus.state == CodexDeliveryState.Confirming
                    }
                    if (target != null) applyMediaRefusal(frame.errors, target.id)
                } else if (
                    CodexDeliveryFailure.legacyMediaFailure(frame.errors) == null &&
                    !CodexComposerNoticePolicy.isSendFailureNotice(frame.errors)
                ) {
                    // While auth is expired, runner errors are not reported as a dead runner.
                    if (!_authExpired.value) {
                        markRunnerDead(frame.errors.ifBlank { L10n.codexNotDelivered })
                    }
                } else {
                    // The legacy reason may be null here, for example when the error is only a
                    // send-failure notice.
                    failLastPendingRetryable(CodexDeliveryFailure.legacyMediaFailure(frame.errors))
                    isWorkingTurn = false; setActivity(null); _transientError.value = null
                    rebuild()
                }
                return
            }
            is CCFrame.SessionStatus -> {
                // Once an observation snapshot exists, it decides isWorkingTurn, not this frame.
                if (_observation.value.snapshot == null && frame.state == "idle") {
                    isWorkingTurn = false; rebuild()
                }
                return
            }
            is CCFrame.TermTurn -> {
                // Ignored while a snapshot exists. The branch then falls out of the when with no
                // change.
                if (_observation.value.snapshot == null) {
                    if (frame.running) {
                        clearAuthExpired()
                        turnEndedExternally = false
                        isWorkingTurn = true
                        markProgress()
                    } else {
                        // Marks that the turn was ended from outside.
                        turnEndedExternally = true
                        isWorkingTurn = false
                    }
                    rebuild(); return
                }
            }
            CCFrame.BridgeOffline -> {
                publishObservation(_observation.value.disconnected("unavailable"))
                rebuild()
                return
            }
            CCFrame.BridgeOnline -> {
                viewModelScope.launch {
                    resumeWaitingSends()
                    _fatalError.value = null
                    watchSession(sessionId)
                    runCatching { reconcile() }
                    recoverPendingControl()
                }
                return
            }
            is CCFrame.CodexObserverEvent -> {
                val json = frame.json
                when (frame.kind) {
                    "codex_observation_opened" -> CodexObserverJSON.opened(json)?.let(objectStore::openObservation)
                    "codex_snapshot" -> CodexObserverJSON.snapshot(json)?.let {
                        objectStore.applySnapshot(it)
                        applyObserverWorkSlot(true)
                    }
                    "codex_delta" -> CodexObserverJSON.delta(json)?.let {
                        objectStore.applyDelta(it)
                        applyObserverWorkSlot()
                    }
                    "codex_observation_reset" -> CodexObserverJSON.opened(json)?.let(objectStore::resetObservation)
                }
                return
            }
            is CCFrame.CodexObservation -> {
                // Blank or literal "null" values count as absent.
                fun str(json: JSONObject, key: String): String? =
                    json.optString(key).takeUnless { it.isBlank() || it == "null" }

                val json = frame.json
                // A missing activeFlags array becomes an empty set. The linked set keeps the order
                // flags arrive in and drops duplicates.
                val flags = json.optJSONArray("activeFlags") ?: JSONArray()
                val workDisplay = json.optJSONObject("workDisplay")?.let { display ->
                    CodexWorkDisplay(
                        display.optBoolean("visible"),
                        display.optString("title").takeUnless { it.isBlank() || it == "null" },
                        display.optString("itemId").takeUnless { it.isBlank() || it == "null" },
                    )
                }
                val previous = _observation.value
                val next = previous.observe(
                    CodexObservationSnapshot(
                    state = json.optString("observationState", "unavailable"),
                    status = json.optString("status", "unknown"),
                    activeTurnId = str(json, "activeTurnId"),
                    turnId = str(json, "turnId"),
                    ownerId = str(json, "ownerId"),
                    generationId = str(json, "generationId"),
                    connectionEpoch = json.optLong("connectionEpoch"),
                    activeFlags = (0 until flags.length()).mapTo(linkedSetOf()) { index -> flags.optString(index) },
                    turnStartedAt = str(json, "turnStartedAt"),
                    workDisplay = workDisplay,
                    )
                )
                // The same instance means observe changed nothing. An equal but new lifecycle only
                // bumps the revision, without a rebuild.
                if (next === previous) return
                if (next == previous) {
                    // An equal lifecycle only bumps the revision.
                    observationRevision.value += 1
                    return
                }
                // A running observation whose active turn differs from the previous one starts a
                // new turn. Summaries and activity from the old turn are dropped.
                val previousTurn = previous.snapshot?.activeTurnId ?: previous.snapshot?.turnId
                if (previousTurn != null && next.observing && next.running && next.snapshot?.activeTurnId != previousTurn) {
                    liveReasoningSummaries.clear()
                    setActivity(null)
                }
                publishObservation(next)
                isWorkingTurn = next.running
                // Any of these statuses counts as the turn having ended. Any other status, or a
                // missing snapshot, clears the flag.
                turnEndedExternally = next.snapshot?.status in setOf("completed", "interrupted", "failed", "idle")
                // An observed but idle lifecycle also clears the streaming buffers.
                if (next.observing && !next.running) {
                    setActivity(null); clearStreaming()
                }
                rebuild()
                // The revision is bumped after rebuild, so its observers see the rebuilt state.
                observationRevision.value += 1
                return
            }

            is CCFrame.CodexInterruptReceipt -> {
                // JSONObject throws on a malformed payload, and nothing here catches it.
                val json = JSONObject(frame.payload)
                publishObservation(_observation.value.receipt(
                    requestId = json.optString("requestId"),
                    expectedTurnId = json.optString("expectedTurnId"),
                    state = json.optString("state", "unconfirmed"),
                    error = json.optString("error").takeIf { it.isNotBlank() },
                ))
                return
            }

            is CCFrame.CodexSubagentActivity -> {
                // Subagents of other parent threads are dropped. A later report for the same id
                // replaces the earlier one but keeps its place in the map.
                val subagent = CodexSubagentActivity.parse(frame.payload)?.takeIf { it.parentThreadId == sessionId }
                subagent?.let {
                    liveSubagents[it.id] = it
                    rebuild()
                }
                return
            }

            is CCFrame.ReasoningSummary -> {
                val summary = e2eCodec.decryptDelta(sessionId, frame.text).trim()
                // For example, id "r1" and summaryIndex 2 give key "r1:2" and block id "rs-r1:2".
                val key = "${frame.id}:${frame.summaryIndex}"
                // Only the latest reasoning summary is kept.
                liveReasoningSummaries.clear()
                if (summary.isNotEmpty()) {
                    liveReasoningSummaries[key] = CodexBlock(
                        id = "rs-$key", kind = CodexBlockKind.ReasoningSummary, text = summary,
                        streaming = frame.streaming,
                    )
                }
                rebuild()
                return
            }

            is CCFrame.ActivityStatus -> {
                // Applied when no snapshot exists or the observation is animating. Otherwise the
                // frame is ignored.
                if (_observation.value.snapshot == null || _observation.value.animating) {
                    // An active frame in the "idle" phase clears the activity but still counts as
                    // progress below.
                    val live = frame.active && frame.phase != "idle"
                    setActivity(
                        if (live) {
                            CodexActivityState(
                                phase = frame.phase,
                                active = frame.active,
                                summary = frame.summary,
                                count = frame.count,
                                turnStartedAt = (_observation.value.snapshot?.turnStartedAt ?: frame.startedAt)
                                    .parseCodexActivityStartedAt(),
                                stepCurrent = frame.stepCurrent,
                                stepTotal = frame.stepTotal,
                                filesChanged = frame.filesChanged,
                                added = frame.added,
                                removed = frame.removed,
                                actionSummary = frame.actionSummary,
                            )
                        } else {
                            null
                        },
                    )
                    if (frame.active) {
                        markProgress()
                    }
                    rebuild(); return
                }
            }
            is CCFrame.QueueStatus -> { applyQueueStatus(frame); rebuild(); return }
            is CCFrame.UserText -> {
                val userText = e2eCodec.decryptDelta(sessionId, frame.text).trim()
                val lastUser = entries.lastOrNull { it.kind == "user_text" }?.text?.trim()
                val pendingUser = pending.lastOrNull()?.text?.trim()
                // Text is skipped when it is empty, while a tail is detached, or when it repeats
                // the last user entry or the last pending bubble. Matched pending bubbles are
                // cleared either way.
                if (detachedTail == null
                    && userText.isNotEmpty()
                    && userText != lastUser && userText != pendingUser
                ) {
                    entries.add(
                        CCEntry(
                            "user_text", userText, null, null, false, null, frame.uuid,
                            timestamp = frame.timestamp,
                        ),
                    )
                    // Bumped only when an entry is really added.
                    entriesVersion++
                }
                markProgress()
                clearMatchedPending()
                rebuild(); return
            }
            is CCFrame.FileChange -> {
                markProgress()
                return
            }
            is CCFrame.AskUserRequest -> { _activeAsk.value = CCAskRequest(frame.requestId, frame.questions); return }
            is CCFrame.AskUserResolved -> { if (_activeAsk.value?.requestId == frame.requestId) _activeAsk.value = null; return }
            is CCFrame.ControlRequest -> {
                _controls.value = _controls.value.receive(frame)
                // The request is recorded in the controls first. If it does not resolve as a
                // control request, no draft or response id is created.
                if (controlRequest(frame.controlRequestId) == null) return
                ensureQuestionDraft(frame)
                // A draft's response id is reused. putIfAbsent keeps the first id ever stored for
                // the request.
                val responseId = _questionDrafts.value[frame.controlRequestId]?.responseId
                    ?: UUID.randomUUID().toString()
                controlResponseIds.putIfAbsent(frame.controlRequestId, responseId)
                // Message questions are not presented through the accessory adapter.
                if (!isCodexMessageQuestion(frame)) {
                    accessoryAdapter.present(frame)
                }
                publishAccessoryStatus()
                return
            }
            is CCFrame.ControlCancel -> { resolveControl(frame.controlRequestId); return }
            is CCFrame.CodexControlReceipt -> {
                // An unparseable payload or a blank controlRequestId is ignored. Unknown statuses
                // change nothing.
                val receipt = runCatching { JSONObject(frame.payloadJson) }.getOrNull()
                val requestId = receipt?.optString("controlRequestId").orEmpty()
                if (requestId.isNotBlank()) when (receipt?.optString("status")) {
                    "accepted" -> resolveControl(requestId)
                    "denied", "answered", "resolved", "stale", "stale_owner", "stale_route",
                    "cancelled", "expired" -> {
                        resolveControl(requestId)
                    }
                    "failed", "rejected" -> {
                        // A blank responseId is passed as null. The error text falls back to the
                        // not-delivered notice.
                        val responseId = receipt?.optString("responseId")?.takeIf(String::isNotBlank)
                        renewQuestionResponse(requestId, responseId)
                        _transientError.value = receipt?.optString("error").orEmpty().ifBlank {
                            L10n.codexNotDelivered
                        }
                    }
                }
                return
            }
            is CCFrame.TermPrompt -> {
                _pendingTermPrompt.value = frame
                accessoryAdapter.present(frame)
                publishAccessoryStatus()
                return
            }
            is CCFrame.TermPromptGone -> {
                accessoryAdapter.promptGone(frame.promptId)
                // Only the prompt currently held is cleared. Status is republished only in that
                // case.
                if (_pendingTermPrompt.value?.promptId == frame.promptId) {
                    _pendingTermPrompt.value = null
                    publishAccessoryStatus()
                }
                return
            }
            else -> return
        }
    }
}
