package com.belmevo.app.ui.codex

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.model.CCEntry
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.util.AgentSendRetryTicker
import java.util.SortedMap
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class CodexSessionViewModel : ViewModel() {
    internal lateinit var api: QuanemexCloudAPI
    internal lateinit var sessionId: String
    internal var committedStartIndex = 0

    internal val entries: MutableList<CCEntry> = mutableListOf()

    private val pending: MutableList<PendingBubble> = mutableListOf()
    /**
     * Sorted maps make streaming rows appear in ascending key order.
     */
    private val streamText: SortedMap<Int, StringBuilder> = sortedMapOf()
    private val streamThinking: SortedMap<Int, StringBuilder> = sortedMapOf()
    /// Reasoning summaries seen only on the live stream, shown until a committed entry carries them.
    private val liveReasoningSummaries: LinkedHashMap<String, CodexBlock> = linkedMapOf()

    private var queueCanSteer = false
    private val _blocks = MutableStateFlow<List<CodexBlock>>(emptyList())
    private val liveSubagents: LinkedHashMap<String, CodexSubagentActivity> = linkedMapOf()
    private val taggedMessages = CodexTaggedMessages()

    private var heldCommittedPaper: List<CodexBlock>? = null
    private var detachedTail: DetachedTail? = null

    private val _queue = MutableStateFlow(listOf<CodexQueuedMessage>())
    private var isWorkingTurn = false

    private val _turnWasInterrupted = MutableStateFlow(false)
    private val _isWorking = MutableStateFlow(false)
    private val _shouldShowWorking = MutableStateFlow(false)
    private val _transcriptStatus = MutableStateFlow("")
    private val _attaching = MutableStateFlow(false)
    private val _observation = MutableStateFlow(CodexObservationLifecycle())

    private val streamRebuild = CodexStreamRebuildCoalescer()

    /**
     * The callback rebuilds only while some bubble is waiting for a connection.
     */
    private val networkRetryTicker = AgentSendRetryTicker(viewModelScope) {
        if (pending.any { it.deliveryStatus.isWaitingForConnection() }) rebuild()
    }
    private var interruptAccountId: String? = null
    internal val interruptStoreGeneration: String = CodexInterruptStore.generation
    private var interruptRecoveryJob: Job? = null
    private var interruptRecoveryRequestId: String? = null

    private var observationAttached = false

    private var replayingPaperFrames = false

    internal fun rebuild() {
        // Keep the retry ticker running while any bubble waits for a connection.
        if (pending.any { it.deliveryStatus.isWaitingForConnection() }) networkRetryTicker.kick()
        // This sits after the ticker kick so the retry ticker keeps running during replay, while
        // nothing is published.
        if (replayingPaperFrames) return
        streamRebuild.published()
        // Continue is offered only when no turn submission is pending, so a just-sent message
        // hides it.
        _turnWasInterrupted.value =
            _observation.value.showsContinue && !hasPendingTurnSubmission()

        // The snapshot's running flag takes precedence, and the local turn flag is used only when
        // there is no snapshot.
        _isWorking.value =
            if (_observation.value.snapshot != null) _observation.value.running else isWorkingTurn
        // While a detached tail is held, pending, live and queued rows are left out.
        val detachedPaper = detachedTail != null
        val visiblePending = if (detachedPaper) emptyList() else pending.flatMap { bubble ->
            CodexPendingAttachmentDisplay.pendingRows(
                CodexBlock(
                id = bubble.id,
                kind = CodexBlockKind.User,
                text = bubble.text,
                deliveryStatus = bubble.deliveryStatus,
                deliveryCheckInProgress = bubble.deliveryCheckInProgress,
                failureDetail = bubble.failureDetail.takeIf {
                    // Failure detail is attached only for retryable failures.
                    bubble.deliveryStatus.state == CodexDeliveryState.FailedRetryable
                },
                failureReason = bubble.failureReason,
                timestampEpochMilliseconds = bubble.sentAt
            )
            )
        }
        // A held committed paper replaces freshly built committed blocks, so the committed part
        // stays fixed while it is held.
        val frozen = heldCommittedPaper ?: committedBlocks()
        val committed = frozen + visiblePending
        val materializedLiveSubagents = if (detachedPaper) {
            emptyList()
        } else {
            liveSubagents.values.toList()
        }
        // Prefer the snapshot's active turn, falling back to its turn id.
        val activeTurnId = _observation.value.snapshot?.activeTurnId
            ?: _observation.value.snapshot?.turnId
        // Set when the committed page starts past the first entry and holds no user prompt.
        val liveContinuationAlreadyCommitted = committedStartIndex > 0
            && entries.none { entry -> entry.kind == "user_text" }
        val conversationCommitted = firstMissingTaggedMessageIndex() != null
        val taggedLive = taggedMessages.merge(
            committed,
            materializedLiveSubagents,
            activeTurnId,
            liveContinuationAlreadyCommitted,
            conversationSnapshotSettled = conversationCommitted
        )
        val all = taggedLive.toMutableList()
        // A live reasoning summary is hidden once a committed entry carries the same id or text.
        val committedSummaryUuids =
            entries.mapNotNull { if (it.kind == "reasoning_summary") it.uuid else null }.toSet()
        val committedSummaryTexts =
            entries.mapNotNull { if (it.kind == "reasoning_summary") it.text else null }.toSet()
        if (!detachedPaper) liveReasoningSummaries.values.forEach { row ->
            if (row.id.removePrefix("rs-") !in committedSummaryUuids &&
                row.text !in committedSummaryTexts
            ) {
                all.add(row)
            }
        }
        // Blank buffers are skipped, so an empty stream adds no row.
        if (!detachedPaper) streamThinking.forEach { (key, b) ->
            if (b.isNotBlank()) all.add(CodexBlock(id = "stream-think-$key", kind = CodexBlockKind.Thinking, text = b.toString(), isStreaming = true))
        }
        if (!detachedPaper) streamText.forEach { (key, b) ->
            if (b.isNotBlank()) all.add(CodexBlock(id = "stream-asst-$key", kind = CodexBlockKind.Assistant, text = b.toString(), isStreaming = true))
        }
        if (!detachedPaper) _queue.value.forEach { q ->
            all.add(CodexBlock(
                id = "queued-${q.id}",
                kind = CodexBlockKind.QueuedUser,
                text = q.text,
                queuedId = q.id,
                queuedPosition = q.position,
                queuedEditable = q.canResume || (queueCanSteer && q.blockedReason == null),
                queuedBlockedReason = q.blockedReason,
                queuedCanResume = q.canResume,
                timestampEpochMilliseconds = q.sentAt
            ))
        }
        // Runs before publishing so the `_shouldShowWorking` value read below is current.
        refreshWorkingVisibility()
        _blocks.value = applyCodexLivePaper(
            blocks = placeCodexGeneratedImagesAtTurnEnd(
                compactCodexConfirming(CodexImageViewFold.fold(markExhaustedMedia(all)))
            ),
            workingPresentationVisible = _shouldShowWorking.value && !detachedPaper,
            turnRunning = _isWorking.value && !detachedPaper
        )
        if (all.isNotEmpty()) refreshOlderPageStatus()

        // The history-open status is written only while attaching, when the status is empty, or
        // when it still shows one of the history-open texts, so other status text is kept.
        if (all.isNotEmpty() && (_attaching.value ||
                _transcriptStatus.value == "" ||
                _transcriptStatus.value in getHistoryOpenCopies())
        ) {
            publishHistoryOpenStatus()
        }
        refreshWorkingVisibility()
        publishAccessoryStatus()
    }

    internal fun interruptContextIsCurrent(id: String): Boolean {
        // All five conditions must hold. A change of account, session or store generation makes an
        // older interrupt context stale.
        return observationAttached &&
            sessionId == id &&
            interruptAccountId != null &&
            interruptAccountId == api.currentUserIdForStorage() &&
            interruptStoreGeneration == CodexInterruptStore.generation
    }

    /// Refreshes the observation every 5 seconds while the current interrupt still needs recovery.
    private fun scheduleInterruptRecovery() {
        val interrupt = _observation.value.interrupt
        // Cancel and clear the loop when detached, when recovery is no longer needed, or when
        // there is no interrupt.
        if (!observationAttached || !_observation.value.needsInterruptRecovery || interrupt == null) {
            interruptRecoveryJob?.cancel()
            interruptRecoveryJob = null
            interruptRecoveryRequestId = null
            return
        }
        // Returns early for the same request while its loop is still active, so repeated calls
        // never restart the timer.
        if (interruptRecoveryRequestId == interrupt.requestId
            && interruptRecoveryJob?.isActive == true) return
        interruptRecoveryJob?.cancel()
        interruptRecoveryRequestId = interrupt.requestId
        // The session id is captured here so the loop stops once the view model moves to another
        // session.
        val id = sessionId
        interruptRecoveryJob = viewModelScope.launch {
            while (interruptContextIsCurrent(id) &&
                _observation.value.interrupt?.requestId == interrupt.requestId &&
                _observation.value.needsInterruptRecovery) {
                // The wait comes before the refresh, so the loop re-checks the context and request
                // id afterward; either may have changed during the five seconds.
                delay(5_000)
                if (!interruptContextIsCurrent(id) ||
                    _observation.value.interrupt?.requestId != interrupt.requestId) return@launch
                refreshObservationNow(id)
            }
        }
    }
}
