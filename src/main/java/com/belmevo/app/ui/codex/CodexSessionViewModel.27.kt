package com.belmevo.app.ui.codex

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.crypto.E2EKeyStore
import com.belmevo.app.data.media.PhoneMediaRefusalLedger
import com.belmevo.app.data.media.PhoneMediaSendFailure
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.ui.cc.AgentDraftRestore
import com.belmevo.app.util.AgentSendDeliveryTimeout
import com.belmevo.app.util.L10n
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class CodexSessionViewModel : ViewModel() {
    private companion object {
        val atomicCreatePreferencesLock = Any()
    }

    val api = QuanemexCloudAPI
    val e2eKeyStore = E2EKeyStore

    /**
     * Emitters never suspend; if the collector lags, the oldest of four buffered requests is
     * dropped.
     */
    private val _restoreRequests = MutableSharedFlow<AgentDraftRestore>(
        extraBufferCapacity = 4,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    private val _deliveredDrafts = MutableSharedFlow<String>(
        extraBufferCapacity = 4,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    private val pending = mutableListOf<PendingBubble>()
    private val _transientError = MutableStateFlow<String?>(null)
    var sessionId: String? = null
        private set
    private var isWorkingTurn = false

    private var atomicCreateInFlight = false

    private var lastProgressAt = 0L
    internal val createIntentIds = mutableMapOf<String, String>()
    internal val sendIntentIds = mutableMapOf<String, String>()
    private val mediaRefusals = PhoneMediaRefusalLedger()
    private val sendIntentRecoveryJobs = mutableMapOf<String, Job>()
    private val restoredCreateBubbleIds = mutableSetOf<String>()

    /**
     * markDeliveredBubble runs first because it reads the bubble from pending to emit its text;
     * the bubble is only dropped from pending further down.
     */
    private suspend fun settleArchivedCreate(bubbleId: String, intentId: String, threadId: String) {
        markDeliveredBubble(bubbleId)
        sendIntentIds.remove(bubbleId)
        createIntentIds.remove(bubbleId)
        sendIntentRecoveryJobs.remove(bubbleId)
        // The draft session was keyed by its create intent; move it to the real thread.
        e2eKeyStore.rekeySession("new:$intentId", threadId)
        clearDraftProtectedMedia("new:$intentId")
        removePersistedPendingSend(bubbleId)
        clearPendingAtomicCreate(intentId)
        CodexNewPageAttempts.release(bubbleId)
        restoredCreateBubbleIds.remove(bubbleId)
        atomicCreateInFlight = atomicCreatePrefs.contains("intentId")
        adoptSettledCreate(threadId)
        // The bubble is removed only while this model still shows the "new" page.
        if (sessionId == "new") {
            pending.removeAll { it.id == bubbleId }
            isWorkingTurn = false
            rebuild()
        }
    }

    internal fun markConfirmingBubble(bubbleId: String): Boolean =
        setDeliveryStatus(bubbleId, CodexDeliveryStatus.confirming)

    private fun markCloudQueuedBubble(bubbleId: String): Boolean =
        setDeliveryStatus(bubbleId, CodexDeliveryStatus.cloudQueued)

    internal fun markUnconfirmedBubble(bubbleId: String, checkAgainAvailable: Boolean = true): Boolean =
        setDeliveryStatus(bubbleId, CodexDeliveryStatus.unconfirmed(checkAgainAvailable))

    private fun markFailedRetryableBubble(bubbleId: String, reason: String? = null): Boolean {
        val bubble = pending.firstOrNull { it.id == bubbleId }
        var reasonChanged = false
        // The reason changes only when the bubble may move to FailedRetryable.
        if (bubble != null && bubble.deliveryStatus.canTransitionTo(CodexDeliveryStatus.failedRetryable)) {
            val nextReason = CodexDeliveryFailure.nextReason(
                bubble.failureReason,
                bubble.deliveryStatus.state == CodexDeliveryState.FailedRetryable,
                reason,
            )
            reasonChanged = nextReason != bubble.failureReason
            bubble.failureReason = nextReason
            // Stored metadata is updated only for a signed-in account; clearing confirmStartedAtMs
            // ends the confirmation window.
            val account = api.currentUserIdForStorage()
            if (account != null) {
                deliveryMeta.update(account, bubbleId) {
                    it.copy(confirmStartedAtMs = null, failureReason = nextReason)
                }
            }
        }
        val changed = setDeliveryStatus(bubbleId, CodexDeliveryStatus.failedRetryable)
        // A reason change alone still rebuilds, even when the status itself stays the same.
        if (reasonChanged) {
            rebuild()
        }
        return changed
    }

    private fun failLastPendingRetryable(reason: String? = null) {
        // Picks the newest bubble that is still confirming or allows a retry.
        val bubble = pending.lastOrNull {
            it.deliveryStatus.allowsRetry || it.deliveryStatus.state == CodexDeliveryState.Confirming
        }
        if (bubble != null) {
            markFailedRetryableBubble(bubble.id, reason)
        }
    }

    private fun applyMediaRefusalReceipt(code: String?, intentId: String?) {
        if (intentId == null || !PhoneMediaSendFailure.isRefusal(code)) return
        // Send intents are searched before create intents; an unknown intent is ignored.
        val bubbleId = sendIntentIds.entries.firstOrNull { it.value == intentId }?.key
            ?: createIntentIds.entries.firstOrNull { it.value == intentId }?.key
            ?: return
        // Each refusal receipt is applied only once.
        if (!mediaRefusals.noteReceipt(intentId)) return
        applyMediaRefusal(code ?: "", bubbleId)
    }

    private fun applyMediaRefusal(code: String, bubbleId: String) {
        val bubble = pending.firstOrNull { it.id == bubbleId } ?: return
        if (PhoneMediaSendFailure.isCancellation(code)) {
            markFailedRetryableBubble(bubbleId)
            val request = AgentDraftRestore(bubble.text)
            if (_restoreRequests.tryEmit(request)) {
                viewModelScope.launch {
                    // A timeout yields null, so the failed bubble is kept unless the composer
                    // confirms the restore within 3s.
                    val restored = withTimeoutOrNull(3000L) { request.applied.await() }
                    if (restored == true) {
                        discardFailedSend(bubbleId, restoreComposer = false)
                    }
                }
            }
        } else {
            // An unclassified code leaves the bubble untouched and skips the state reset below.
            val failure = PhoneMediaSendFailure.classify(code) ?: return
            bubble.failureDetail = failure.message(L10n.isZh, true)
            markFailedRetryableBubble(bubbleId)
        }
        // Both refusal paths end the working turn and clear activity and any transient error.
        isWorkingTurn = false
        setActivity(null)
        _transientError.value = null
        rebuild()
    }

    internal fun markDeliveredBubble(bubbleId: String): Boolean {
        clearConfirmStartedAt(bubbleId)
        val bubble = pending.firstOrNull { it.id == bubbleId }
        if (bubble != null) {
            _deliveredDrafts.tryEmit(bubble.text)
        }
        return setDeliveryStatus(bubbleId, CodexDeliveryStatus.delivered, persist = false)
    }

    /**
     * sentAt is taken fresh on every arming, including each re-arm below.
     */
    private fun armDeliveryTimeout(bubbleId: String) {
        val sentAt = now()
        viewModelScope.launch {
            // Confirmation gets 60s in total; wake at most every 12s to re-check progress.
            val remaining = 60000L - (now() - confirmStartedAtMs(bubbleId))
            // Confirmation began 60s or more ago, so the delivery is settled at once with no wait.
            if (remaining <= 0L) {
                if (settleUncertainDelivery(bubbleId)) {
                    val intentId = sendIntentIds[bubbleId]
                    if (intentId != null) {
                        startSendIntentRecovery(bubbleId, intentId)
                    }
                }
                return@launch
            }
            // For example, confirmation that began 5s ago leaves 55000 ms, so this sleeps 12000
            // ms; one that began 50s ago sleeps the remaining 10000 ms.
            delay(minOf(12000L, remaining))
            val state = pending.firstOrNull { it.id == bubbleId }?.deliveryStatus?.state
            if (!AgentSendDeliveryTimeout.shouldFailPendingSend(
                    state == CodexDeliveryState.Confirming,
                    false,
                    lastProgressAt,
                    sentAt,
                    now(),
                )
            ) return@launch
            if (settleUncertainDelivery(bubbleId)) {
                val intentId = sendIntentIds[bubbleId]
                if (intentId != null) {
                    startSendIntentRecovery(bubbleId, intentId)
                }
            } else {
                // Not settled yet, so the check is armed again.
                armDeliveryTimeout(bubbleId)
            }
        }
    }

}
