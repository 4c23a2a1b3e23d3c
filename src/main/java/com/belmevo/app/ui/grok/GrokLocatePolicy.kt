package com.belmevo.app.ui.grok

/**
 * Pure geometry for locating a user prompt: the content offset that centres
 * the prompt row (height capped at 56) in the viewport, clamped to
 * [-topInset, content + bottomInset - viewport] (the upper bound never drops
 * below the lower one).
 */
object GrokLocatePolicy {
    const val userPromptHalfHeight = 28.0

    fun contentOffsetY(
        userRowMinY: Double,
        userRowHeight: Double,
        viewportHeight: Double,
        topInset: Double,
        contentHeight: Double,
        bottomInset: Double,
    ): Double {
        val promptHalfHeight = minOf(maxOf(0.0, userRowHeight), 56.0) / 2.0
        // Example: row at 400 with height 80 (capped to 56, half 28), viewport 600 and topInset
        // 100 gives 400 + 28 − 350 = 78.
        val desired = userRowMinY + promptHalfHeight - (viewportHeight + topInset) / 2.0
        val min = -topInset
        // Short content still resolves (max collapses to min).
        val max = maxOf(min, contentHeight + bottomInset - viewportHeight)
        return minOf(maxOf(desired, min), max)
    }
}
