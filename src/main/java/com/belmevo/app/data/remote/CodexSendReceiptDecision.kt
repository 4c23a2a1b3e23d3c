/*
 * Closed set of send-receipt outcomes: four variants carry an intentId, Rejected carries a reason
 * and a safeToRetry flag, and two are plain objects.
 */
package com.belmevo.app.data.remote

sealed interface CodexSendReceiptDecision {
    data object Delivered : CodexSendReceiptDecision

    data class CloudQueued(val intentId: String) : CodexSendReceiptDecision

    data class BridgeQueued(val intentId: String) : CodexSendReceiptDecision

    data class Confirming(val intentId: String) : CodexSendReceiptDecision

    data class Unconfirmed(val intentId: String) : CodexSendReceiptDecision

    data class Rejected(
        val reason: String,
        val safeToRetry: Boolean,
    ) : CodexSendReceiptDecision

    data object AcceptedLegacy : CodexSendReceiptDecision
}
