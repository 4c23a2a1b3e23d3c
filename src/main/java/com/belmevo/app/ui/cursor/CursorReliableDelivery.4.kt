package com.belmevo.app.ui.cursor

import com.belmevo.app.data.crypto.E2EKeyStore
import com.belmevo.app.data.local.PreferencesManager
import com.belmevo.app.data.remote.AccountWorkOwner
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.data.subscription.AccountSubscriptionStore
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope

@Singleton
class CursorReliableDelivery @Inject constructor(
    private val api: QuanemexCloudAPI,
    private val store: CursorSessionStore,
    private val prefs: PreferencesManager,
    private val keyStore: E2EKeyStore,
    private val accounts: AccountSubscriptionStore,
    private val scope: CoroutineScope,
    private val work: AccountWorkOwner,
) {
    // Intent ids whose send request is currently in flight.
    private val posting: MutableSet<String> = mutableSetOf()

    private suspend fun markNeverRegistered(accountId: String, intentId: String, failure: Exception) {
        val updated = store.updatePending(accountId, intentId) { pending ->
            if (CursorDeliveryLookup.provesUnsent(pending, failure, intentId in posting)) {
                CursorUnsentPolicy.reset(pending, "cursor_delivery_not_found", System.currentTimeMillis())
            } else {
                pending
            }
        } ?: return
        // Voice is synchronized only when the intent ends up unsubmitted.
        if (!updated.submitted) synchronizeVoice(accountId, intentId)
    }

    fun resumePending() {
        val account = accounts.state.value.account.userId ?: return
        resumeWaiting()
        // Only submitted intents whose receipt is not settled need reconciling.
        store.loadPending(account)
            .filter { it.submitted && !it.receiptSettled }
            .forEach { reconcile(it.intentId) }
    }

    suspend fun recordReceipt(accountId: String, received: CursorDeliveryReceipt) =
        work.run { recordReceiptOwned(accountId, received) }

    private suspend fun recordReceiptOwned(accountId: String, received: CursorDeliveryReceipt) {
        if (this.accountId() != accountId) return
        val pending = store.loadPending(accountId)
            .firstOrNull { it.intentId == received.intentId } ?: return
        // A receipt is accepted only if its session and source device match the pending intent; an
        // intent with a blank source device never accepts one.
        if (pending.sessionId != received.sessionId ||
            pending.sourceDeviceId.isBlank() ||
            pending.sourceDeviceId != received.sourceDeviceId
        ) {
            return
        }
        val receipt = pending.receipt?.merge(received) ?: received
        // The merge is redone against the stored receipt inside the update, so a receipt stored
        // since the load above is not overwritten.
        store.updatePending(accountId, pending.intentId) { current ->
            val merged = current.receipt?.merge(receipt) ?: receipt
            current.copy(receipt = merged, updatedAt = System.currentTimeMillis())
        }
        if (pending.create && prefs.e2eProtectionRequired) {
            receipt.canonicalSessionId?.let { keyStore.rekeySession(pending.sessionId, it) }
        }
        synchronizeVoice(accountId, pending.intentId)
        val canonical = receipt.canonicalSessionId ?: return
        // Only new-session intents, or those from a provisional paper, adopt the canonical
        // session.
        if (!pending.create &&
            !CursorNewSessionAdoptPolicy.isProvisional(pending.originPaperId)
        ) return
        if (CursorNewSessionAdoptPolicy.isProvisional(canonical)) return
        // If the binding request fails, the revision is null and the drain below returns without
        // submitting anything.
        val binding = runCatching { api.getCursorBinding(canonical) }
            .getOrNull()
            ?.optJSONObject("binding")
        // The account may have switched while the binding request was suspended, so it is checked
        // again before draining.
        if (this.accountId() != accountId) return
        drainWaiting(pending.paperId, canonical, binding?.stringOrNull("capabilityRevision"))
    }

    suspend fun drainWaiting(paperId: String?, canonical: String, revision: String?) =
        work.run { drainWaitingOwned(paperId, canonical, revision) }

    private suspend fun drainWaitingOwned(paperId: String?, canonical: String, revision: String?) {
        val accountId = accountId() ?: return
        if (CursorNewSessionAdoptPolicy.isProvisional(canonical) || revision.isNullOrBlank()) return
        store.loadPending(accountId).filter {
            it.waitingForBinding &&
                !it.preparingAttachments &&
                it.localFailure == null &&
                (it.paperId == paperId || it.originPaperId == paperId || it.paperId == canonical)
        }.forEach {
            store.updatePending(accountId, it.intentId) { current ->
                current.copy(
                    waitingForBinding = false,
                    operation = CursorNewSessionAdoptPolicy.adoption(
                        current.operation,
                        revision,
                        current.intentId,
                        current.localId,
                    ),
                )
            }
            submit(it.intentId)
        }
    }
}
