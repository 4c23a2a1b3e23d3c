/*
 * Wraps a DeviceFeedback as a function value whose calls forward the account and nullable reply to
 * replyArrived.
 */
package com.belmevo.app.ble

import com.belmevo.app.data.subscription.SubscriptionAccount

private class ReplyArrivedReference(private val receiver: DeviceFeedback) :
    (SubscriptionAccount, String?) -> Unit {
    override operator fun invoke(account: SubscriptionAccount, reply: String?) =
        receiver.replyArrived(account, reply)
}
