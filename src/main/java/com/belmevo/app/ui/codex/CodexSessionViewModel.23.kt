package com.belmevo.app.ui.codex

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.crypto.E2EKeyStore
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.util.isCanonicalSessionUuid
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class CodexSessionViewModel(
    app: Application
) : ViewModel() {

    private val api = QuanemexCloudAPI(app)
    private val e2eKeyStore = E2EKeyStore(app)

    private lateinit var sessionId: String
    private val pending = mutableListOf<PendingBubble>()
    private val createIntentIds = mutableMapOf<String, String>()
    private val sendIntentIds = mutableMapOf<String, String>()
    private val sendIntentRecoveryJobs = mutableMapOf<String, Job>()
    private val restoredCreateBubbleIds = mutableSetOf<String>()
    private var atomicCreateRecoveryJob: Job? = null

    // Re-queries the server for the intent status of an unconfirmed bubble and reconciles it.
    fun checkDeliveryAgain(blockId: String) {
        val bubble = pending.firstOrNull { it.id == blockId } ?: return
        if (
            bubble.deliveryStatus.state != CodexDeliveryState.Unconfirmed ||
            !bubble.deliveryStatus.checkAgainAvailable ||
            bubble.deliveryCheckInProgress
        ) return
        // intentId is set only while the pending atomic create belongs to this bubble, which marks
        // this check as a session create rather than a plain send.
        val intentId = atomicCreateSnapshot()
            ?.takeIf { it.bubbleId == blockId }
            ?.intentId
        // A recorded send intent wins over the create intent. With neither there is nothing to
        // query, so the check is skipped.
        val sendIntentId = sendIntentIds[blockId] ?: intentId ?: return
        // Stop background recovery for this bubble first, so it cannot race this manual query and
        // reconcile the same bubble twice.
        sendIntentRecoveryJobs.remove(blockId)?.cancel()
        if (intentId != null) atomicCreateRecoveryJob?.cancel()
        // Each query gets a generation. Responses from older queries are dropped in both
        // callbacks, so a slow earlier reply cannot overwrite a newer one.
        val queryGeneration = beginDeliveryQuery(blockId)
        bubble.deliveryCheckInProgress = true
        rebuild()
        viewModelScope.launch {
            runCatching { api.codexIntentStatus(sendIntentId) }
                .onSuccess { status ->
                    if (!deliveryQueryIsCurrent(blockId, queryGeneration)) return@onSuccess
                    // The create may have been settled, archived or replaced while the request was
                    // in flight. The snapshot is re-read against this intent id, and the reply is
                    // ignored if that create is no longer pending.
                    if (
                        intentId != null &&
                        atomicCreateSnapshot(expectedIntentId = intentId) == null
                    ) return@onSuccess
                    when (status.state) {
                        "acknowledged", "committed" -> {
                            val createArbitratedOnIphone = restoredCreateBubbleIds.contains(blockId) &&
                                sessionId == "new"
                            // A create only counts as delivered once the server returns a
                            // canonical session UUID. Otherwise the bubble stays unconfirmed.
                            if (
                                (intentId != null || createArbitratedOnIphone) &&
                                !isCanonicalSessionUuid(status.threadId)
                            ) {
                                markUnconfirmedBubble(blockId)
                            } else {
                                markDeliveredBubble(blockId)
                                if (intentId != null) {
                                    createIntentIds.remove(blockId)
                                    // Keys and draft media stored under the provisional
                                    // "new:<intentId>" session move to the real thread id before
                                    // the create is adopted.
                                    e2eKeyStore.rekeySession("new:$sendIntentId", status.threadId)
                                    clearDraftProtectedMedia("new:$sendIntentId")
                                    removePersistedPendingSend(blockId)
                                    clearPendingAtomicCreate(sendIntentId)
                                    adoptSettledCreate(status.threadId)
                                } else if (!createArbitratedOnIphone) {
                                    sendIntentIds.remove(blockId)
                                    removePersistedPendingSend(blockId)
                                    runCatching { reconcile() }
                                } else {
                                    settleArchivedCreate(blockId, sendIntentId, status.threadId)
                                }
                            }
                        }
                        else -> if (codexIntentAllowsRetry(status.state, status.safeToRetry)) {
                            val displayChanged = markFailedRetryableBubble(blockId, status.failureCode)
                            if (intentId != null) {
                                createIntentIds.remove(blockId)
                                archivePendingAtomicCreate(
                                    CodexDeliveryStatus.failedRetryable,
                                    sendIntentId
                                )
                            } else if (displayChanged) {
                                sendIntentIds.remove(blockId)
                            }
                        } else when (status.state) {
                            "failed", "expired", "cancelled" -> {
                                val unconfirmed = CodexDeliveryStatus.unconfirmed(false)
                                val displayChanged = markUnconfirmedBubble(blockId, checkAgainAvailable = false)
                                if (intentId != null) {
                                    val archived = archivePendingAtomicCreate(unconfirmed, sendIntentId)
                                    if (archived) clearDraftProtectedMedia("new:$sendIntentId")
                                } else if (displayChanged) {
                                    sendIntentIds.remove(blockId)
                                }
                            }
                            "unconfirmed" -> settleUncertainDelivery(blockId)
                            else -> {
                                val cloudQueued = codexIntentIsCloudQueued(
                                    status.state,
                                    status.deliveryOwner
                                )
                                if (cloudQueued) {
                                    markFailedRetryableBubble(blockId, "bridge_offline")
                                } else markConfirmingFromReconciliation(blockId, bounded = false)
                            }
                        }
                    }
                    // States that are still in flight hand back to background recovery, unless a
                    // newer check has started since.
                    if (
                        codexIntentNeedsReconciliation(status.state) &&
                        deliveryQueryIsCurrent(blockId, queryGeneration)
                    ) {
                        if (intentId != null) startAtomicCreateRecovery() else {
                            sendIntentIds[blockId] = sendIntentId
                            startSendIntentRecovery(blockId, sendIntentId)
                        }
                    }
                }
                .onFailure { error ->
                    if (error is CancellationException) throw error
                    if (!deliveryQueryIsCurrent(blockId, queryGeneration)) return@onFailure
                    pending.firstOrNull { it.id == blockId }?.deliveryCheckInProgress = false
                    // A failed query restores the intent mapping and resumes background recovery,
                    // so the bubble is not left unchecked.
                    if (intentId != null) startAtomicCreateRecovery() else {
                        sendIntentIds[blockId] = sendIntentId
                        startSendIntentRecovery(blockId, sendIntentId)
                    }
                    rebuild()
                }
        }
    }

    private companion object {
        /**
         * This lock lives on the companion, so it is shared by every instance of this view model.
         */
        val atomicCreatePreferencesLock = Any()
    }
}
