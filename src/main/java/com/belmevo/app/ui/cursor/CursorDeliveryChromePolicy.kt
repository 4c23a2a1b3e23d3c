/*
 * Turns a send outcome plus a local failure flag into one of two chromes, then answers each
 * display question from that chrome alone, so callers compute chrome first and pass it to the
 * other functions.
 */
package com.belmevo.app.ui.cursor

/**
 * Presentation chrome for a user bubble after a send outcome.
 */
object CursorDeliveryChromePolicy {
    enum class Chrome {
        HIDDEN,
        FAILED,
    }

    fun chrome(outcome: CursorSendDeliveryPolicy.Outcome, localFailure: Boolean): Chrome =
        when {
            // A local failure forces FAILED even when the outcome itself is not FAILED.
            outcome == CursorSendDeliveryPolicy.Outcome.FAILED || localFailure -> Chrome.FAILED
            else -> Chrome.HIDDEN
        }

    fun showsSendingSpinner(chrome: Chrome): Boolean = false

    fun showsCheckStatus(chrome: Chrome): Boolean = false

    fun showsStatusCard(chrome: Chrome): Boolean =
        chrome == Chrome.FAILED

    fun paintsFailed(chrome: Chrome): Boolean =
        chrome == Chrome.FAILED

    fun deliveryText(chrome: Chrome, failureDetail: String?): String? =
        if (chrome == Chrome.FAILED) failureDetail else null
}
