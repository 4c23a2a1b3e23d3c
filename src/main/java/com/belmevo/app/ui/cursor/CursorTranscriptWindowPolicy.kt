/*
 * Chooses which slice of transcript rows to render; every start function returns 0 whatever its
 * inputs, so visible hands back the full list, and hasOlder, which needs a positive start, is
 * false for those results.
 */
package com.belmevo.app.ui.cursor

object CursorTranscriptWindowPolicy {
    /** The render window always starts at the first row. */
    fun firstStart(rowCount: Int, @Suppress("UNUSED_PARAMETER") userIndexes: List<Int> = emptyList()): Int = 0
    fun loadOlderStart(@Suppress("UNUSED_PARAMETER") currentStart: Int) = 0
    fun hasOlder(start: Int) = start > 0

    fun windowStart(
        @Suppress("UNUSED_PARAMETER") rowCount: Int,
        @Suppress("UNUSED_PARAMETER") previousStart: Int,
        @Suppress("UNUSED_PARAMETER") settled: Boolean,
        @Suppress("UNUSED_PARAMETER") userExpanded: Boolean,
        @Suppress("UNUSED_PARAMETER") initialized: Boolean = true,
        @Suppress("UNUSED_PARAMETER") userIndexes: List<Int> = emptyList(),
    ) = 0

    /**
     * Returns the same list it was given; start plays no part.
     */
    fun <T> visible(rows: List<T>, @Suppress("UNUSED_PARAMETER") start: Int): List<T> = rows

    /** Returns the earlier of the two indexes, clamped to zero. */
    fun revealStart(rowIndex: Int, currentStart: Int): Int =
        minOf(currentStart.coerceAtLeast(0), rowIndex.coerceAtLeast(0))
}
