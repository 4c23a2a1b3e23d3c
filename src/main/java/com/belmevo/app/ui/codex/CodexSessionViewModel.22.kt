package com.belmevo.app.ui.codex

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.crypto.E2EPendingSendStore
import com.belmevo.app.data.remote.CodexSendReceiptDecision
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.util.isCanonicalSessionUuid
import com.belmevo.app.util.L10n
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

class CodexSessionViewModel : ViewModel() {
    private companion object {
        val atomicCreatePreferencesLock = Any()
    }

    internal val api: QuanemexCloudAPI
    private val e2ePendingSendStore: E2EPendingSendStore
    internal val engine: String
    private val maximumProtectedDraftAgeMs: Long
    private val pending = mutableListOf<PendingBubble>()
    private val _authExpired = MutableStateFlow(false)

    /** Account admission notice shown to the user; null when there is none. */
    private val _accountAdmissionNotice = MutableStateFlow<String?>(null)

    /** Clears the account admission notice and the auth-expired flag. */
    fun dismissAccountAdmissionNotice() {
        _accountAdmissionNotice.value = null
        _authExpired.value = false
    }

    private fun clearAuthExpired() {
        if (!_authExpired.value) return
        _authExpired.value = false
        // Only the auth-expired text is cleared, so another notice, such as account-unverified,
        // stays visible.
        if (_accountAdmissionNotice.value == L10n.codexAuthExpiredNotice) {
            _accountAdmissionNotice.value = null
        }
    }

    internal var sessionId: String? = null
    private val restoredCreateBubbleIds = mutableSetOf<String>()
    private var nextDeliveryQueryGeneration = 0L

    /** Intent id bound to each bubble's send. */
    internal val sendIntentIds = mutableMapOf<String, String>()
    private val sendIntentRecoveryJobs = mutableMapOf<String, Job>()
    private val deliveryQueryGenerations = mutableMapOf<String, Long>()

    /** Starts a new query generation for the bubble, making older queries for it stale. */
    private fun beginDeliveryQuery(bubbleId: String): Long {
        // The counter is shared by all bubbles and only grows, so a number handed out earlier
        // never comes back and a superseded loop can never match again.
        val generation = nextDeliveryQueryGeneration + 1
        nextDeliveryQueryGeneration = generation
        deliveryQueryGenerations[bubbleId] = generation
        return generation
    }

    private fun deliveryQueryIsCurrent(bubbleId: String, generation: Long): Boolean {
        return deliveryQueryGenerations[bubbleId] == generation
    }

    /** Updates the bubble's state from the receipt decision of its send. */
    internal fun handleSendResult(
        bubbleId: String,
        intentId: String,
        result: QuanemexCloudAPI.CcSendResult,
    ) {
        when (val receipt = result.receiptDecision) {
            CodexSendReceiptDecision.Delivered -> {
                markDeliveredBubble(bubbleId)
                sendIntentIds.remove(bubbleId)
                removePersistedPendingSend(bubbleId)
                sendIntentRecoveryJobs.remove(bubbleId)?.cancel()
            }

            is CodexSendReceiptDecision.Confirming -> {
                markConfirmingBubble(bubbleId)
                startSendIntentRecovery(bubbleId = bubbleId, intentId = intentId)
                armDeliveryTimeout(bubbleId)
            }

            is CodexSendReceiptDecision.BridgeQueued -> Unit

            is CodexSendReceiptDecision.CloudQueued -> {
                // The intent id is dropped but the persisted pending send is kept, unlike the
                // delivered case.
                markFailedRetryableBubble(bubbleId, reason = "bridge_offline")
                sendIntentIds.remove(bubbleId)
            }

            is CodexSendReceiptDecision.Unconfirmed,
            CodexSendReceiptDecision.AcceptedLegacy -> {
                settleUncertainDelivery(bubbleId)
                startSendIntentRecovery(bubbleId = bubbleId, intentId = intentId)
            }

            is CodexSendReceiptDecision.Rejected -> {
                showAccountAdmissionNotice(receipt.reason)
                if (receipt.safeToRetry) {
                    markFailedRetryableBubble(bubbleId, receipt.reason)
                    sendIntentIds.remove(bubbleId)
                } else {
                    // A rejection that is unsafe to retry offers no check-again, because no
                    // recovery is started for it.
                    markUnconfirmedBubble(bubbleId, checkAgainAvailable = false)
                    sendIntentIds.remove(bubbleId)
                }
            }

        }
    }

    private fun showAccountAdmissionNotice(reason: String?) {
        if (reason == "codex_account_unverified") {
            _accountAdmissionNotice.value = L10n.codexAccountExecutionUnavailable
        }
    }

    /**
     * Reconcile one exact intentId until it reaches a terminal or user-settleable state. A failed
     * status read is not treated as a failed send.
     */
    private fun startSendIntentRecovery(
        bubbleId: String,
        intentId: String,
        forceRestart: Boolean = true,
    ) {
        if (!forceRestart && sendIntentRecoveryJobs[bubbleId] != null) return
        // An existing job is cancelled first so two loops never poll the same bubble.
        sendIntentRecoveryJobs.remove(bubbleId)?.cancel()

        // A stored send older than the protected-draft age is settled as unconfirmed without polling.
        val userId = api.currentUserIdForStorage()
        val record = userId?.let { id ->
            e2ePendingSendStore.records(id, engine).find { it.id == intentId }
        }
        // For example, with a maximum age of 600000 ms and now at 1000000, a record created before
        // 400000 is settled without a network call.
        if (record != null && record.createdAt < now() - maximumProtectedDraftAgeMs) {
            markUnconfirmedBubble(bubbleId, checkAgainAvailable = false)
            return
        }

        val queryGeneration = beginDeliveryQuery(bubbleId)
        sendIntentRecoveryJobs[bubbleId] = viewModelScope.launch {
            var consecutiveMissingIntents = 0
            // The loop stops once the bubble is no longer pending or a newer query has started for
            // it; cancelling the previous job alone is not relied on.
            while (pending.any { it.id == bubbleId } && deliveryQueryIsCurrent(bubbleId, queryGeneration)) {
                val result = runCatching { api.codexIntentStatus(intentId) }
                // Cancellation is rethrown so a cancelled job ends instead of being counted as a
                // failed status read.
                result.exceptionOrNull()?.let { error ->
                    if (error is CancellationException) throw error
                    // Only restored create bubbles count missing-intent errors; other bubbles just
                    // poll again after the delay.
                    if (
                        bubbleId in restoredCreateBubbleIds &&
                        deliveryQueryIsCurrent(bubbleId, queryGeneration)
                    ) {
                        // Any other error resets the count, so only an unbroken run of
                        // missing-intent reads, together with the time since confirming began, can
                        // prove the send never happened.
                        consecutiveMissingIntents =
                            if (CodexWaitingSendPolicy.intentMissing(error)) consecutiveMissingIntents + 1 else 0
                        // Polling stops only if the bubble could actually be marked failed;
                        // otherwise it stays confirming and the loop continues.
                        if (
                            CodexCreateMissingIntentPolicy.provesUnsent(
                                consecutiveMissingIntents,
                                confirmStartedAtMs(bubbleId),
                                now(),
                            ) && markFailedRetryableBubble(bubbleId)
                        ) {
                            sendIntentIds.remove(bubbleId)
                            sendIntentRecoveryJobs.remove(bubbleId)
                            return@launch
                        }
                        markConfirmingFromReconciliation(bubbleId, bounded = true)
                    }
                }
                result.getOrNull()?.let { intent ->
                    consecutiveMissingIntents = 0
                    if (deliveryQueryIsCurrent(bubbleId, queryGeneration)) {
                        // A restored create in a "new" session is settled only when the intent
                        // carries a canonical session UUID; without one it keeps waiting as
                        // confirming.
                        if (
                            bubbleId in restoredCreateBubbleIds &&
                            sessionId == "new" &&
                            intent.state in setOf("acknowledged", "committed")
                        ) {
                            if (isCanonicalSessionUuid(intent.threadId)) {
                                settleArchivedCreate(bubbleId, intentId, intent.threadId)
                                return@launch
                            }
                            markConfirmingFromReconciliation(bubbleId, bounded = true)
                        } else if (intent.state in setOf("acknowledged", "committed")) {
                            markDeliveredBubble(bubbleId)
                            sendIntentIds.remove(bubbleId)
                            removePersistedPendingSend(bubbleId)
                            // The intent is already delivered, so a failed refresh must not undo
                            // that.
                            runCatching { reconcile() } // Failures of this refresh are ignored.
                            sendIntentRecoveryJobs.remove(bubbleId)
                            return@launch
                        } else if (codexIntentAllowsRetry(intent.state, intent.safeToRetry)) {
                            // When the mark does not take effect, the loop keeps polling rather
                            // than dropping the intent id.
                            if (markFailedRetryableBubble(bubbleId, intent.failureCode)) {
                                sendIntentIds.remove(bubbleId)
                                sendIntentRecoveryJobs.remove(bubbleId)
                                return@launch
                            }
                        } else if (intent.state in setOf("failed", "expired", "cancelled")) {
                            // A terminal non-retryable state settles as unconfirmed rather than as a
                            // retryable failure.
                            if (markUnconfirmedBubble(bubbleId, checkAgainAvailable = false)) {
                                sendIntentIds.remove(bubbleId)
                                sendIntentRecoveryJobs.remove(bubbleId)
                                return@launch
                            }
                        } else if (intent.state == "unconfirmed") {
                            settleUncertainDelivery(bubbleId)
                        } else if (codexIntentIsCloudQueued(intent.state, intent.deliveryOwner)) {
                            // Unlike the other failure branches, this one does not return, so
                            // polling goes on and a later state can still override it.
                            markFailedRetryableBubble(bubbleId, reason = "bridge_offline")
                        } else {
                            markConfirmingFromReconciliation(
                                bubbleId,
                                bounded = bubbleId in restoredCreateBubbleIds,
                            )
                        }
                    }
                }
                // Polls every 3 seconds, after errors as well as after successful reads.
                delay(3_000)
            }
            // Only the job that is still current removes its map entry, so a loop that ended after
            // a restart leaves the newer job's entry in place.
            if (deliveryQueryIsCurrent(bubbleId, queryGeneration)) sendIntentRecoveryJobs.remove(bubbleId)
        }
    }
}
