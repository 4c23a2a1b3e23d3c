/*
 * Deletes a queued message for the still-active account and passes it to restoreComposerDraft,
 * rebuilding a user message from the queue entry when no stored row exists.
 */
package com.belmevo.app.ui.chat

import com.belmevo.app.data.model.ChatMessage
import com.belmevo.app.data.subscription.SubscriptionAccount
import com.belmevo.app.websocket.QueuedMessage

internal suspend fun ChatViewModel.cancelQueuedSend(
    owner: SubscriptionAccount,
    mode: String,
    msgId: String,
    removed: QueuedMessage,
) {
    // Stops if the active account changed, leaving other accounts' rows untouched.
    if (owner != subscriptions.state.value.account) return
    val original = chatMessageDao.getMessageById(mode, msgId)
    // The row is read first so it survives deletion.
    chatMessageDao.deleteById(msgId)

    val message =
        original
            ?: ChatMessage(
                msgId,
                "user",
                removed.text,
            )
    restoreComposerDraft(message, owner)
}
