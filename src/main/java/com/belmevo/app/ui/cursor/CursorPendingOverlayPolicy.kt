/*
 * Projects locally held pending sends onto a session transcript, so the user's message and its
 * delivery status show next to what the server reports. state picks one delivery state string from
 * a pending record by fixed priority. local turns that state into a user transcript block with
 * delivery text and retry flags. apply merges those blocks into an existing transcript, matching
 * rows by intent id or local id, and pendingForRow maps a transcript row back to its pending
 * record. Both skip hidden pendings and those for another paper.
 */
package com.belmevo.app.ui.cursor

object CursorPendingOverlayPolicy {
    /**
     * Checks run in order and the first match wins. A retry in progress always reads "preparing",
     * and a receipt state from the server outranks every local flag. A submitted send with no
     * receipt state, failure or binding wait is "unknown". Example: a submitted send with
     * localFailure "cursor_waiting_for_network" skips waitingForNetwork, which needs !submitted,
     * and reads "notSent".
     */
    fun state(pending: CursorPendingSend, retrying: Boolean = false): String = when {
        retrying -> "preparing"
        pending.receipt?.state != null -> pending.receipt.state
        pending.waitingForNetwork -> "waitingForNetwork"
        pending.localFailure != null -> "notSent"
        pending.waitingForBinding -> "waitingForBinding"
        pending.submitted -> "unknown"
        else -> "preparing"
    }

    /**
     * Takes the first non-null of the receipt's refusal code, error, failure code and code, then
     * the local failure, then the caller's notSent text, so a server-side reason always outranks a
     * local one.
     */
    fun failureReason(pending: CursorPendingSend, notSent: String): String =
        pending.receipt?.refusalCode
            ?: pending.receipt?.error
            ?: pending.receipt?.failureCode
            ?: pending.receipt?.code
            ?: pending.localFailure
            ?: notSent

    fun local(
        pending: CursorPendingSend,
        isZh: Boolean,
        notSent: String,
        retrying: Boolean = false,
    ): CursorTranscriptBlock {
        val state = state(pending, retrying)
        // The second argument flags the local notSent case separately from the outcome.
        val chrome = CursorDeliveryChromePolicy.chrome(
            CursorSendDeliveryPolicy.outcome(state, pending.receipt?.refusalCode),
            state == "notSent",
        )
        val failed = CursorDeliveryChromePolicy.paintsFailed(chrome)
        // A network wait shows its own waiting text in place of the chrome's text. A failure
        // detail is built only when the chrome paints as failed.
        val deliveryText = if (state == "waitingForNetwork") {
            CursorWaitingChrome.text(isZh)
        } else {
            CursorDeliveryChromePolicy.deliveryText(
                chrome,
                if (failed) CursorSendDeliveryPolicy.failureDetail(failureReason(pending, notSent), isZh) else null,
            )
        }
        // When the message is blank, text falls back to the attachments' filenames joined with ",
        // ", so an attachment-only send still shows a row. safeToRetry is true for both REPLAY and
        // RESEND_AS_NEW.
        return CursorTranscriptBlock(
            id = pending.localId,
            kind = "user",

            text = pending.text.ifBlank { pending.attachments.joinToString { it.filename } },
            intentId = pending.intentId,
            deliveryState = state,
            failed = failed,
            deliveryText = deliveryText,
            safeToRetry = pending.retryMode != CursorSendDeliveryPolicy.Retry.NONE,
            sentAt = pending.sentAt,
            handoffConfirmed = CursorSendDeliveryPolicy.confirmsHandoff(pending.receipt?.state),
        )
    }

    fun apply(
        transcript: List<CursorTranscriptBlock>,
        pendings: List<CursorPendingSend>,
        paperId: String,
        isZh: Boolean,
        notSent: String,
        retrying: Set<String> = emptySet(),
    ): List<CursorTranscriptBlock> {
        // next is reassigned for each pending, so a block appended for one pending can be matched
        // by a later pending with the same intent id or local id.
        var next = transcript
        pendings
            .filter { it.paperId == paperId && !it.hidden }
            .forEach { pending ->
                val index = next.indexOfFirst { it.intentId == pending.intentId || it.id == pending.localId }
                val local = local(pending, isZh, notSent, pending.intentId in retrying)
                if (index < 0) {
                    // When nothing matches, the local block is appended at the end of the
                    // transcript.
                    next = next + local
                } else {
                    next = next.toMutableList().also { rows ->
                        val existing = rows[index]
                        // Only delivery fields are overwritten, so the server row keeps its id,
                        // kind and text. sentAt prefers the local value, and handoffConfirmed
                        // never goes from true back to false.
                        rows[index] = existing.copy(
                            deliveryState = local.deliveryState,
                            failed = local.failed,
                            deliveryText = local.deliveryText,
                            safeToRetry = local.safeToRetry,
                            sentAt = local.sentAt ?: existing.sentAt,
                            handoffConfirmed = local.handoffConfirmed || existing.handoffConfirmed,
                        )
                    }
                }
            }
        return next
    }

    fun pendingForRow(
        rowId: String,
        transcript: List<CursorTranscriptBlock>,
        pendings: List<CursorPendingSend>,
        paperId: String,
    ): CursorPendingSend? {
        // The row's intentId widens the match, so a server row with its own id still finds its
        // pending. A rowId that matches no row can still match a pending by localId.
        val row = transcript.firstOrNull { it.id == rowId }
        val intentId = row?.intentId
        return pendings.firstOrNull { pending ->
            pending.paperId == paperId &&
                !pending.hidden &&
                (pending.localId == rowId || intentId != null && pending.intentId == intentId)
        }
    }
}
