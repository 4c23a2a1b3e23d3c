/*
 * Calls resetAccountChatState on the view model for every account emitted, without using the
 * account itself.
 */
package com.belmevo.app.ui.chat

import com.belmevo.app.data.subscription.SubscriptionAccount
import kotlinx.coroutines.flow.FlowCollector

internal class AccountResetCollector(
    private val model: ChatViewModel,
) : FlowCollector<SubscriptionAccount> {
    override suspend fun emit(value: SubscriptionAccount) {
        model.resetAccountChatState()
    }
}
