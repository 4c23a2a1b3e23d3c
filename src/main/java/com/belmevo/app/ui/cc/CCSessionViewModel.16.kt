package com.belmevo.app.ui.cc

import androidx.compose.runtime.mutableStateListOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.model.CCEntry
import com.belmevo.app.data.model.CCFrame
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.util.AgentSendDeliveryTimeout
import com.belmevo.app.util.L10n
import com.belmevo.app.util.isCanonicalSessionUuid
import java.util.SortedMap
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

// This excerpt holds part of CCSessionViewModel. It covers the send-delivery timeout,
// failing and landing pending bubbles, retrying a stalled first inject, and answering
// questions and term prompts. Members it uses but that are declared in other parts:
//   private fun getOutbox(): CCOutboxStore
//   private fun maybeAdoptDraft(proof: CCNewSessionAdoptProof)
//   private fun now(): Long
//   fun retryReadsNow()
//   private fun startSync()
//   private fun showNotice(message: String)
//   internal fun clearNotice(ifEquals: String)
//   private fun getNewestCommitted(): List<CCEntry>
//   private fun startOutboxDelivery(blockId: String)
//   internal fun resumeWaiting()
//   private suspend fun deliver(bubbleId: String, text: String, onHandoff: () -> Unit = {})
//   private fun deliverTermPromptAnswer(prompt: CCFrame.TermPrompt, optionIndex: Int)
//   private fun reconstructInput(questions: List<CCQuestion>): JSONObject
//   private fun rebuild(fresh: Boolean = false)
//   private class PendingBubble
class CCSessionViewModel(
    private val api: QuanemexCloudAPI,
) : ViewModel() {

    private var pendingRealSessionId: String? = null
    private var prewarmTermId: String? = null
    private var streamJob: Job? = null
    private var termId: String? = null
    private val engine: String
    private val accessoryAdapter: CCAccessoryAdapter
    val entries: MutableList<CCEntry> = mutableStateListOf()
    private val catchUpRetries: CCCatchUpRetryScheduler
    private val streamText: SortedMap<Int, StringBuilder> = sortedMapOf()
    private val streamThinking: SortedMap<Int, StringBuilder> = sortedMapOf()
    private val pending = mutableListOf<PendingBubble>()
    private val _pendingQuestion = MutableStateFlow<CCFrame.ControlRequest?>(null)
    private val _pendingTermPrompt = MutableStateFlow<CCFrame.TermPrompt?>(null)
    private var sessionId: String = ""
    private var lastProgressAt: Long = 0L
    private val retriedFirstInjectIds = mutableSetOf<String>()

    /** Fails the bubble if the send shows no delivery progress within 12 s. */
    private fun armDeliveryTimeout(bubbleId: String) {
        // Captured before the 12 s delay so the progress check compares against when the send went
        // out.
        val sentAt = now()
        viewModelScope.launch {
            delay(12_000L)
            val bubble = pending.firstOrNull { it.id == bubbleId }
            // The shared verdict for silence is consulted first; if it says not to fail, the
            // elapsed-time check is skipped.
            if (!ccShouldFailPendingSend(CCSendDeliveryVerdict.Silence)) return@launch
            if (AgentSendDeliveryTimeout.shouldFailPendingSend(
                    bubble != null,
                    bubble?.failed ?: false,
                    lastProgressAt,
                    sentAt,
                    now(),
                )
            ) {
                // A null cause fails the bubble on screen only; failBubble writes to the outbox
                // only when a cause is given.
                failBubble(bubbleId, null)
            }
        }
    }

    fun onForeground() {
        catchUpRetries.attach()
        accessoryAdapter.start()
        if (sessionId.isEmpty()) return
        // A draft "new" session with no real session id yet has nothing to sync.
        if (sessionId == "new" && pendingRealSessionId == null) return
        // The old stream is cancelled before startSync so two syncs never run at once.
        streamJob?.cancel()
        startSync()
        if (sessionId != "new") {
            retryReadsNow()
        }
        // Outbox deliveries still marked sending are restarted, since they may have stopped while
        // in the background.
        pending
            .filter { it.outboxId != null && !it.failed && it.sending }
            .forEach { startOutboxDelivery(it.id) }
        resumeWaiting()
    }

    /** A turn is open while anything streams, or when the newest text entry is the user's. */
    private fun officialTurnOpen(): Boolean {
        if (streamThinking.isEmpty() && streamText.isEmpty()) {
            // Committed entries take priority; the live entry list is consulted only when none of
            // them is a text entry.
            val lastText = getNewestCommitted().lastOrNull {
                it.kind == "user_text" || it.kind == "assistant_text"
            } ?: entries.lastOrNull {
                it.kind == "user_text" || it.kind == "assistant_text"
            }
            return lastText?.kind == "user_text"
        }
        return true
    }

    private fun failBubble(bubbleId: String, cause: CCOutboxFailureReason?) {
        val bubble = pending.firstOrNull { it.id == bubbleId }
        // A landed or already failed bubble is left alone, so repeated timeouts or outcomes fail
        // it once.
        if (bubble != null && !bubble.receipt.landed && !bubble.failed) {
            bubble.failed = true
            bubble.sending = false
            bubble.waiting = false
            bubble.failureCause = cause
            bubble.failureReason = cause?.let { L10n.ccOutboxFailure(it) }
            val outboxId = bubble.outboxId
            // The outbox failure is stored under the bubble's own session when it has one, else
            // the current session.
            if (cause != null && outboxId != null) {
                val userId = api.currentUserIdForStorage()
                if (userId != null) {
                    getOutbox().markFailed(userId, bubble.outboxSession ?: sessionId, outboxId, cause)
                }
            }
            rebuild()
        }
    }

    private fun onDeliveryOutcome(frame: CCFrame.DeliveryOutcome) {
        val requestId = frame.requestId ?: return
        val bubble = pending.firstOrNull { it.receipt.requestId == requestId } ?: return
        // Landing clears failed too, so a landed frame that arrives after the timeout restores the
        // bubble.
        if (frame.status == "landed") {
            bubble.receipt.land(requestId)
            bubble.failed = false
            bubble.sending = false
            bubble.queued = false
            maybeAdoptDraft(CCNewSessionAdoptProof.Landed)
            rebuild()
            return
        }
        // A stalled frame fails the bubble only if it has not landed and no first-inject retry was
        // started.
        if (frame.status == "stalled" && !bubble.receipt.landed && !retryStalledFirstInject(bubble)) {
            bubble.retryAllowed = ccPermitsRetryAfterObservation(CCSendDeliveryVerdict.Stalled)
            // Already failed by the timeout: only redraw so the new retryAllowed shows.
            if (bubble.failed) {
                rebuild()
                return
            }
            failBubble(bubble.id, null)
        }
    }

    /** Re-injects a stalled first send straight into the PTY; returns whether a retry was started. */
    private fun retryStalledFirstInject(bubble: PendingBubble): Boolean {
        val pty = termId ?: prewarmTermId
        val real = pendingRealSessionId
        if (ccShouldRetryFirstInject(
                sessionId,
                CCNewSessionAdoptProof.Stalled,
                bubble.id in retriedFirstInjectIds,
                ccIsWritablePty(pty),
            ) && pty != null && real != null && isCanonicalSessionUuid(real)
        ) {
            // Outbox-backed bubbles are never re-injected here; their delivery goes through the
            // outbox.
            if (bubble.outboxId != null) return false
            // Recorded before sending so each bubble gets at most one stalled-first-inject retry.
            retriedFirstInjectIds.add(bubble.id)
            bubble.failed = false
            bubble.failureDetail = null
            bubble.sending = true
            bubble.retryAllowed = false
            // A fresh request id per attempt lets the isCurrent checks below ignore a call whose
            // bubble has since been rebound or removed.
            val requestId = "ccsend-" + UUID.randomUUID()
            bubble.receipt.bind(requestId)
            rebuild()
            viewModelScope.launch {
                try {
                    // The trailing carriage return submits the line as if Enter were pressed.
                    api.ccTermInput(pty, real, bubble.text + "\r", engine, requestId)
                    if (pending.any { it.id == bubble.id && it.receipt.isCurrent(requestId) }) {
                        armDeliveryTimeout(bubble.id)
                    }
                } catch (e: Exception) {
                    if (pending.any { it.id == bubble.id && it.receipt.isCurrent(requestId) }) {
                        failBubble(bubble.id, null)
                    }
                }
            }
            return true
        }
        return false
    }

    fun answerQuestion(answers: Map<String, String>) {
        val p = _pendingQuestion.value ?: return
        // Cleared before the call so a second tap cannot send the same answer twice.
        _pendingQuestion.value = null
        viewModelScope.launch {
            runCatching {
                api.ccAnswer(sessionId, p.controlRequestId, reconstructInput(p.questions), answers, engine)
            }.onSuccess {
                clearNotice(L10n.ccNotDelivered)
            }.onFailure {
                restorePendingQuestion(p)
            }
        }
    }

    internal fun restorePendingQuestion(p: CCFrame.ControlRequest) {
        // Only restored if no newer question arrived while the call was failing.
        if (_pendingQuestion.value == null) {
            _pendingQuestion.value = p
        }
        showNotice(L10n.ccNotDelivered)
    }

    fun answerPermission(allow: Boolean) {
        val p = _pendingQuestion.value ?: return
        _pendingQuestion.value = null
        viewModelScope.launch {
            runCatching {
                api.ccPermission(sessionId, p.controlRequestId, allow, engine)
            }.onSuccess {
                clearNotice(L10n.ccNotDelivered)
            }.onFailure {
                restorePendingQuestion(p)
            }
        }
    }

    fun answerTermPrompt(optionIndex: Int) {
        val prompt = _pendingTermPrompt.value
        // The claim makes sure the phone and the accessory cannot both answer one prompt.
        if (prompt == null || !accessoryAdapter.claimPhoneAnswer(prompt)) return
        deliverTermPromptAnswer(prompt, optionIndex)
    }

    internal fun answerTermPromptFromAccessory(prompt: CCFrame.TermPrompt, optionIndex: Int) {
        // An accessory answer for a prompt that is no longer pending is reported back as failed.
        if (_pendingTermPrompt.value?.promptId != prompt.promptId) {
            accessoryAdapter.answerFailed(prompt)
            return
        }
        deliverTermPromptAnswer(prompt, optionIndex)
    }
}
