/*
 * Holds the rules for sending while a delivery is still in flight. A busy dispatch queues
 * follow-ups and marks them "queued", and delivery never locks the composer.
 */
package com.belmevo.app.ui.grok

/** 连续发送规则：投递中不锁定输入框，忙碌时后续消息排队。 */
internal object GrokConsecutiveSendPolicy {
    fun queuesFollowUp(dispatchBusy: Boolean): Boolean = dispatchBusy

    fun acceptWhileInFlight(sessionIdentified: Boolean, hasContent: Boolean): Boolean =
        sessionIdentified && hasContent

    fun composerLockedByDelivery(sending: Boolean): Boolean = false

    fun initialDelivery(dispatchBusy: Boolean): String =
        if (dispatchBusy) "queued" else "pending"
}
