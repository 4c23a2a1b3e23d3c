/*
 * Turns history read events and refresh outcomes into a pane state of "loading", "empty", "ready"
 * or "failed", plus a source-missing flag. Refresh results and request errors change state only
 * when their request id matches the active read; otherwise the previous value is kept. Within an
 * active read, painted content always wins. A confirmed-missing error, before any content was
 * painted or seen, means an empty history rather than a failure. shouldAutoRefetch then uses the
 * resulting state to decide whether to retry.
 */
package com.belmevo.app.ui.cursor

object CursorHistoryHealthPolicy {
    fun isConfirmedMissing(error: String?): Boolean =
        error == "cursor_desktop_history_missing"

    /**
     * Both ids must be non-null and equal, so a null active id makes every result count as stale.
     */
    fun belongsToActiveRead(
        kind: String,
        requestId: String?,
        activeRequestId: String?,
    ): Boolean =
        (kind == "history_refresh_result" || kind == "request_error") &&
            requestId != null &&
            activeRequestId != null &&
            requestId == activeRequestId

    fun isNotYetWritten(
        error: String?,
        hasPaintedContent: Boolean,
        hasSeenContent: Boolean,
    ): Boolean =
        isConfirmedMissing(error) && !hasPaintedContent && !hasSeenContent

    fun nextState(
        previous: String,
        kind: String,
        ok: Boolean?,
        error: String?,
        requestId: String?,
        activeRequestId: String?,
        hasPaintedContent: Boolean,
        hasSeenContent: Boolean,
    ): String = when (kind) {
        "content" -> if (hasPaintedContent) "ready" else previous
        "history_reconcile" -> if (hasPaintedContent) "ready" else "empty"
        "history_refresh_result", "request_error" -> {
            // A reply from a superseded or unknown request falls through to previous, so a late
            // reply cannot overwrite the current read's state.
            if (belongsToActiveRead(kind, requestId, activeRequestId)) {
                when {
                    kind == "history_refresh_result" && ok == true -> {
                        if (hasPaintedContent) "ready" else "empty"
                    }
                    hasPaintedContent -> "ready"
                    // For example, the missing error with nothing painted or seen gives "empty";
                    // the same error after content was seen gives "failed".
                    isNotYetWritten(error, hasPaintedContent, hasSeenContent) -> "empty"
                    else -> "failed"
                }
            } else {
                previous
            }
        }
        else -> previous
    }

    /**
     * A read that completed without a transport failure has authoritative
     * empty-vs-ready knowledge; a stale failed previous state does not veto
     * a successful result.
     */
    fun finishRefresh(
        ok: Boolean,
        failureCode: String?,
        failureSignal: Boolean,
        hasPaintedContent: Boolean,
        hasSeenContent: Boolean,
        previous: String,
    ): String =
        if (ok) {
            // A successful read decides between empty and ready on its own, ignoring a previous
            // "failed".
            if (hasPaintedContent) "ready" else "empty"
        } else when {
            hasPaintedContent -> "ready"
            isNotYetWritten(failureCode, hasPaintedContent, hasSeenContent) -> "empty"
            // Without a failure signal, a prior "failed" or "empty" is kept and anything else
            // becomes "loading".
            failureSignal -> "failed"
            previous == "failed" || previous == "empty" -> previous
            else -> "loading"
        }

    fun sourceMissing(
        previous: Boolean,
        kind: String,
        ok: Boolean?,
        error: String?,
        requestId: String?,
        activeRequestId: String?,
        hasPaintedContent: Boolean,
    ): Boolean = when (kind) {
        "history_reconcile" -> false
        "history_refresh_result", "request_error" -> {
            if (belongsToActiveRead(kind, requestId, activeRequestId)) {
                when {
                    kind == "history_refresh_result" && ok == true -> false
                    // A confirmed-missing source stays flagged only while content is still
                    // painted; with nothing painted the flag becomes false.
                    isConfirmedMissing(error) -> hasPaintedContent
                    else -> previous
                }
            } else {
                previous
            }
        }
        else -> previous
    }

    /**
     * True for any active request_error, or for an active refresh result whose ok is false or
     * null.
     */
    fun isReadFailure(
        kind: String,
        ok: Boolean?,
        error: String?,
        requestId: String?,
        activeRequestId: String?,
    ): Boolean =
        belongsToActiveRead(kind, requestId, activeRequestId) &&
            (kind == "request_error" || ok != true)

    /**
     * Automatic recovery repeats only while nothing is painted: a failed read
     * retries unless the history is too large, a loading pane always retries,
     * and an empty pane retries only while the first record is still awaited.
     */
    fun shouldAutoRefetch(
        state: String,
        hasPaintedContent: Boolean,
        failure: CursorHistoryFailure,
        awaitingFirstRecord: Boolean,
    ): Boolean {
        if (hasPaintedContent) return false
        // Every failure kind except TOO_LARGE retries.
        if (state == "failed") return failure != CursorHistoryFailure.TOO_LARGE
        if (state == "loading") return true
        // An empty pane retries only while the first record is still awaited; any other state
        // stops.
        return state == "empty" && awaitingFirstRecord
    }
}
