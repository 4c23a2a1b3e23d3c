/*
 * Publishes a draft save outcome, clearing the error on success or setting a failure message, but
 * only for the account that started the save.
 */
package com.belmevo.app.ring

import com.belmevo.app.data.subscription.SubscriptionAccount
import com.belmevo.app.util.L10n

private suspend fun RingManager.publishDraftSaveError(
    expectedAccount: SubscriptionAccount,
    saved: Boolean,
) {
    if (auth.requestAccount == expectedAccount) {
        _draftError.value = if (saved) null else L10n.ringDraftSaveFailed
    }
}
