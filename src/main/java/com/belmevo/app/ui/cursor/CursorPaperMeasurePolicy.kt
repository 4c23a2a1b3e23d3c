/*
 * Decides which transcript items get exact measurement: the newest few always, others only near
 * the visible range.
 */
package com.belmevo.app.ui.cursor

object CursorPaperMeasurePolicy {
    const val newestExactPrefetch = 16
    fun shouldExactMeasure(
        itemIndex: Int,
        itemCount: Int,
        visibleLowerBound: Int?,
        visibleUpperBound: Int?,
        prefetchNewest: Int = newestExactPrefetch,
    ): Boolean {
        // Out-of-range indices and empty lists are never measured exactly.
        if (itemIndex < 0 || itemCount <= 0 || itemIndex >= itemCount) return false
        // The newest items qualify regardless of visibility; with 100 items and the default 16,
        // indices 84 to 99 return true.
        if (itemIndex >= itemCount - prefetchNewest) return true
        // Without both bounds and a non-empty range, older items fall back to estimates.
        if (visibleLowerBound == null || visibleUpperBound == null || visibleUpperBound <= visibleLowerBound) return false
        val lower = maxOf(0, visibleLowerBound - 2)
        val upper = visibleUpperBound + 2
        // The range is widened by two on each side with an exclusive upper end, so bounds 10 and
        // 20 accept 8 through 21.
        return itemIndex in lower until upper
    }

    /**
     * Pagination follows the same rule, always with the default prefetch count.
     */
    fun shouldPaginateAssistant(
        itemIndex: Int,
        itemCount: Int,
        visibleLowerBound: Int?,
        visibleUpperBound: Int?,
    ): Boolean = shouldExactMeasure(itemIndex, itemCount, visibleLowerBound, visibleUpperBound)
    fun resolvesViewportBeforeFrames(): Boolean = true
    fun usesEstimatedHeightWhenUnprepared(): Boolean = true
}
