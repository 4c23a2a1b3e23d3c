/*
 * Records a target-changed send failure for a message, but only while the given account is still
 * the subscriptions' current account.
 */
package com.belmevo.app.ui.chat

import com.belmevo.app.data.model.ChatMessage
import com.belmevo.app.data.subscription.SubscriptionAccount

internal suspend fun markRetryTargetChanged(owner: SubscriptionAccount, vm: ChatViewModel, message: ChatMessage) {
    if (owner == vm.subscriptions.state.value.account) vm.chatMessageDao.markSendFailed(message.messageId, QuanemexSendFailure.TARGET_CHANGED.code)
}
