/*
 * Maps a reply to an ask request onto one of four outcomes: ignore, complete, retryable or
 * confirming.
 */
package com.belmevo.app.ui.cc

object CCAskReceiptPolicy {
    fun next(
        requestId: String,
        currentRequestId: String?,
        responseId: String?,
        currentAttemptId: String?,
        ok: Boolean,
        status: String?
    ): String {
        // A reply counts only when both ids match the current ones, so a stale reply from an
        // earlier request or attempt is ignored.
        if (requestId != currentRequestId || responseId != currentAttemptId) return "ignore"
        // Success or a closed status finishes the request; any other status, including null, gives
        // confirming unless it is retryable.
        if (ok || status == "closed") return "complete"
        return if (status == "retryable") "retryable" else "confirming"
    }
}
