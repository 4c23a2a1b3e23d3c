/*
 * Marks a message's send status as failed, but only while its owner is still the active account.
 */
package com.belmevo.app.ui.home

import com.belmevo.app.data.model.ChatMessage
import com.belmevo.app.data.subscription.SubscriptionAccount

internal suspend fun HomeViewModel.retrySendPlan(
    owner: SubscriptionAccount,
    message: ChatMessage,
) {
    if (owner == accounts.state.value.account) {
        chatMessageDao.updateSendStatus(message.messageId, "failed")
    }
}
