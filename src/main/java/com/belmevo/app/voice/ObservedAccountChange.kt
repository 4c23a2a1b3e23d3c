/*
 * On each subscription state, compares the account with the last one seen in a shared ref; on a
 * change it stores it, invalidates work, clears captured audio and the pending chat draft.
 */
package com.belmevo.app.voice

import com.belmevo.app.data.subscription.AccountSubscriptionState
import com.belmevo.app.data.subscription.SubscriptionAccount
import kotlin.jvm.internal.Ref

internal suspend fun VoiceCaptureManager.onObservedAccountChanged(
    state: AccountSubscriptionState,
    observedAccount: Ref.ObjectRef<SubscriptionAccount?>,
) {
    if (state.account != observedAccount.element) {
        observedAccount.element = state.account
        work.invalidate()
        // Wipe any captured audio that belonged to the previous account
        stopCapture().fill(0)
        _pendingChatDraft.value = null
    }
}
