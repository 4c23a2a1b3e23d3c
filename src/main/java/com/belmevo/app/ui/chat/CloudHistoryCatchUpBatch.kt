/*
 * Builds one catch-up batch by putting each older page ahead of the rows already held, checking
 * that every page moves the cursor forward and repeats no identity, until paging ends or a cached
 * id is reached.
 */
package com.belmevo.app.ui.chat

/** Accumulates one cloud history catch-up batch. */
class CloudHistoryCatchUpBatch<Row>(
    val scope: String,
    private val cachedIds: Set<String>,
    private val identity: (Row) -> String,
) {
    var cursor: String? = null
        private set
    var started: Boolean = false
        private set
    var rows: List<Row> = emptyList()
        private set
    var hasMore: Boolean = true
        private set

    private val visited = mutableSetOf<String>()

    /**
     * Once started, the batch is complete when paging ends, nothing is cached, or any row matches
     * a cached id; hasMore with cachedIds {a} and rows [b] stays incomplete.
     */
    val complete: Boolean get() = started && !(hasMore && cachedIds.isNotEmpty() &&
        rows.none { identity(it) in cachedIds })

    fun reanchored(): CloudHistoryCatchUpBatch<Row> =
        CloudHistoryCatchUpBatch(scope, cachedIds, identity)

    fun appendOlder(page: List<Row>, nextCursor: String?, more: Boolean) {
        check(!complete) { "History batch already complete" }
        // A last page (more false) is always accepted; otherwise it must be non-empty, with a
        // non-blank cursor never seen before.
        val advanced = !more ||
            (page.isNotEmpty() && !nextCursor.isNullOrBlank() &&
                nextCursor != cursor && nextCursor !in visited)
        if (!advanced) throw CloudHistoryInvalidPageException("History cursor did not advance")
        val ids = page.map(identity)
        if (ids.distinct().size != ids.size) {
            throw CloudHistoryInvalidPageException("Duplicate history record identity")
        }
        if (started && page.any { older -> rows.any { newer -> identity(newer) == identity(older) } }) {
            throw CloudHistoryInvalidPageException("Overlapping history page")
        }
        rows = page + rows
        cursor = nextCursor
        hasMore = more
        started = true
        nextCursor?.let(visited::add)
    }
}
