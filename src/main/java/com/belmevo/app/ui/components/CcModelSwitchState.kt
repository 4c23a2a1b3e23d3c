/*
 * Holds one session's model switch, with its phase stored as a plain string that is compared
 * against the companion constants to derive the pending flag and the message.
 */
package com.belmevo.app.ui.components

import com.belmevo.app.util.L10n

data class CcModelSwitchState(
    val sessionId: String,
    val model: String,
    val label: String,
    val receiptBefore: Long,
    val phase: String,
) {
    val pending: Boolean get() = phase == PENDING

    val message: String
        get() = when (phase) {
            PENDING -> L10n.modelSwitchWaitingForComputer
            CONFIRMED -> L10n.modelSwitchedTo(label)
            FAILED -> L10n.modelSwitchFailed
            else -> L10n.modelSwitchUnconfirmed
        }

    companion object {
        const val PENDING = "pending"
        const val CONFIRMED = "confirmed"
        const val FAILED = "failed"
        const val UNCONFIRMED = "unconfirmed"
    }
}
