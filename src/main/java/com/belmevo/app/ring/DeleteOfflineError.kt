package com.belmevo.app.ring

import com.belmevo.app.data.subscription.SubscriptionAccount
import com.belmevo.app.util.L10n

// RingManager.deleteOffline — reports an incomplete delete only while the deleting account is still current.
internal class DeleteOfflineError(
    private val manager: RingManager,
    private val deletingAccount: SubscriptionAccount,
    private val deleted: Boolean,
) {
    suspend operator fun invoke() {
        // Results arriving after an account switch are dropped.
        if (manager.auth.requestAccount == deletingAccount) {
            // A successful delete clears any earlier error.
            manager._draftError.value = if (deleted) null else L10n.ringDeleteIncomplete
        }
    }
}
