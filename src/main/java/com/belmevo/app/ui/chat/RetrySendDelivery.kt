/*
 * Re-queues a stored message: it is marked sending with a fresh timestamp, reloaded from the DAO,
 * and handed to startDelivery with the extra payload.
 */
package com.belmevo.app.ui.chat

import com.belmevo.app.data.model.ChatMessage
import com.belmevo.app.data.subscription.SubscriptionAccount
import org.json.JSONObject

/** Restarts delivery of a stored message, bailing out if the account or connection mode changed meanwhile. */
internal suspend fun retrySendDelivery(
    owner: SubscriptionAccount, vm: ChatViewModel, mode: String, message: ChatMessage, extra: JSONObject,
) {
    if (owner != vm.subscriptions.state.value.account || mode != vm.connectionMode.value) return
    // A mode that cannot send yet gets the id parked in waitingSendIds before the row is marked
    // sending.
    if (!vm.sendReady(mode)) vm.waitingSendIds.add(message.messageId)
    vm.chatMessageDao.markSending(message.messageId, System.currentTimeMillis())
    // Checked again because markSending suspends; the account or mode may switch meanwhile, and
    // delivery must not start under the new one.
    if (owner != vm.subscriptions.state.value.account || mode != vm.connectionMode.value) return
    // Reloading gives delivery the row as markSending left it; a missing row ends the retry
    // without effect.
    val fresh = vm.chatMessageDao.getMessage(mode, message.sessionKey, message.messageId) ?: return
    vm.startDelivery(fresh, extra)
}
