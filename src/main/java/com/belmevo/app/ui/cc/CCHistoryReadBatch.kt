/*
 * Gathers rows from a paged source, starting at fromIndex. Each call to receive hands over one
 * page. The first page fixes target to the reported total. Rows that overlap those already held,
 * and rows past target, are dropped. A total that shrinks below target raises SourceRewritten.
 */
package com.belmevo.app.ui.cc

class CCHistoryReadBatch<T>(val fromIndex: Int) {
    private val rowList = mutableListOf<T>()
    var target: Int? = null
        private set
    val rows: List<T> get() = rowList
    val endIndex: Int get() = fromIndex + rowList.size
    val complete: Boolean get() = target?.let { endIndex >= it } == true

    fun receive(incoming: List<T>, start: Int, total: Int) {
        // A shrinking total means the source was rewritten under us.
        val expected = target ?: fromIndex
        if (total < expected) {
            throw SourceRewritten()
        }
        check(start in 0..endIndex) { "cc_history_invalid_range" }
        // Guards start plus incoming.size against Int overflow before the next check adds them.
        check(incoming.size <= Int.MAX_VALUE - start) { "cc_history_invalid_range" }
        check(total >= start + incoming.size) { "cc_history_invalid_range" }
        if (target == null) target = total
        if (complete) return
        // A page ending at or before endIndex adds nothing, so it fails as no progress instead of
        // being silently accepted.
        check(start + incoming.size > endIndex) { "cc_history_no_progress" }
        // For example, with fromIndex 10, 5 rows held and a page of 6 rows at start 12, this drops
        // 3 rows and keeps indices 15 to 17.
        val usefulTail = incoming.drop(endIndex - start)
        rowList.addAll(usefulTail.take(target!! - endIndex))
    }

    class SourceRewritten : IllegalStateException("cc_history_source_rewritten")
}
