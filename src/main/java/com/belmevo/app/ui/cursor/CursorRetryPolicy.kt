/*
 * Decides whether a pending Cursor send may be retried or discarded. Retry is refused while
 * attachments are being prepared, and for failures whose text contains a NON_RETRYABLE code.
 */
package com.belmevo.app.ui.cursor

object CursorRetryPolicy {
    // Failure codes for which retry is not offered.
    val NON_RETRYABLE: Set<String> = setOf(
        "cursor_capability_revision_stale",
        "too_many_images",
    )

    fun canRetry(pending: CursorPendingSend): Boolean {
        if (pending.preparingAttachments) return false
        val receipt = pending.receipt
        return when {
            // Once a send is submitted and has a receipt, retry needs the receipt's canRetry, and
            // neither its failureCode nor its code may contain a listed code.
            receipt != null && pending.submitted -> {
                receipt.canRetry && NON_RETRYABLE.none { code -> listOfNotNull(receipt.failureCode, receipt.code).any { it.contains(code) } }
            }
            // An unsubmitted send can retry unless its local failure text contains a listed code.
            // With no local failure, it can retry.
            pending.submitted || pending.waitingForBinding -> false
            else -> pending.localFailure?.let { reason ->
                NON_RETRYABLE.none { deterministic -> reason.contains(deterministic) }
            } ?: true
        }
    }

    /**
     * Discard is allowed before submission, after a failedBeforeHandoff receipt, or when the CLI
     * refused the send.
     */
    fun canDiscard(pending: CursorPendingSend): Boolean =
        !pending.submitted || pending.receipt?.state == "failedBeforeHandoff" || pending.refusedByCli
}
