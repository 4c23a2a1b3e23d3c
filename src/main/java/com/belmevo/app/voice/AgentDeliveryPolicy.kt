package com.belmevo.app.voice

import com.belmevo.app.util.L10n

/**
 * Pure decision logic for the agent-delivery path (成功/失败/重试 branches).
 */
object AgentDeliveryPolicy {
    /**
     * Retries are invisible; cap the user-visible attempt count at [VISIBLE_ATTEMPTS].
     */
    const val VISIBLE_ATTEMPTS = 3

    /**
     * Clamps the count to 0..VISIBLE_ATTEMPTS, so the label never shows more than three attempts
     * or a negative number. For example, retryCount 5 shows attempt 3, and -1 shows attempt 0.
     */
    fun visibleAttempt(retryCount: Int): Int = retryCount.coerceIn(0, VISIBLE_ATTEMPTS)

    /**
     * Label for a row in the `retrying` state. Returns null when this row carries no retrying state.
     */
    fun retryingLabel(sendStatus: String, retryCount: Int): String? =
        if (sendStatus == "retrying") L10n.voiceRetryingAttempt(visibleAttempt(retryCount)) else null

    /**
     * The notification tag for a delivery failure, keyed by the recording id.
     */
    fun failureNotificationTag(recordingId: String): String = "delivery-fail-$recordingId"

    /**
     * Post the undelivered notification only when the status is `failed` and the recording's
     * owner account is known and equals the current account.
     */
    fun shouldPostUndelivered(currentStatus: String?, ownerAccount: String?, currentAccount: String?): Boolean =
        currentStatus == "failed" && ownerAccount != null && ownerAccount == currentAccount

    /**
     * Maps the delivery engine to the source label shown in notifications ("claudecode" becomes "cc").
     */
    fun notificationSource(engine: String): String = if (engine == "claudecode") "cc" else engine

    /**
     * Withdraw the failure notification when an item that was in the outbox (`wasInOutbox`)
     * landed in `sent`.
     */
    fun shouldWithdrawOnSuccess(wasInOutbox: Boolean, newStatus: String): Boolean =
        wasInOutbox && newStatus == "sent"

}
