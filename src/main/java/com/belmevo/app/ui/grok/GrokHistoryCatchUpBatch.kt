/*
 * Builds one merged history page from a fetched tail. While needsEarlier is true, the caller
 * passes the next older page to prepend, and each failed check throws IllegalStateException.
 */
package com.belmevo.app.ui.grok

internal class GrokHistoryCatchUpBatch(
    tail: GrokHistoryDecodedPage,
    private val localStart: Int,
    localSourceIds: Set<String>,
) {
    /**
     * Ids starting with "hist-" or "slot:" never count toward overlap.
     */
    private val knownIds = localSourceIds
        .filterNot { it.startsWith("hist-") || it.startsWith("slot:") }
        .toSet()

    var page: GrokHistoryDecodedPage = tail
        private set

    val hasOverlap: Boolean
        get() = page.turns.any { turn -> turn.id in knownIds }

    /**
     * If localStart is -3 it counts as 0. A tail with no shared id that starts at 40 then needs
     * earlier pages, but one starting at 0 does not.
     */
    val needsEarlier: Boolean
        get() = !hasOverlap && page.startIndex > localStart.coerceAtLeast(0)

    val replacesCachedSpan: Boolean
        get() = !hasOverlap && !needsEarlier

    fun prepend(older: GrokHistoryDecodedPage) {
        check(older.bodyComplete && older.turns.isNotEmpty()) { "history_incomplete" }
        check(older.sourceEpoch == page.sourceEpoch) { "source_changed" }
        // The older page must end exactly where the current one begins, for example 10 turns from
        // index 30 before a page at 40.
        check(
            older.startIndex >= 0 &&
                older.startIndex < page.startIndex &&
                older.startIndex + older.turns.size == page.startIndex,
        ) { "history_gap" }
        check(older.sessionId == page.sessionId) { "history_scope_changed" }
        // The merged page takes hasOlder from the older page and keeps the tail's failure code if
        // it has one. It is retryable if either page is.
        page = page.copy(
            turns = older.turns + page.turns,
            startIndex = older.startIndex,
            hasOlder = older.hasOlder,
            bodyComplete = older.bodyComplete && page.bodyComplete,
            failureCode = page.failureCode ?: older.failureCode,
            failureRetryable = page.failureRetryable || older.failureRetryable,
        )
    }
}
