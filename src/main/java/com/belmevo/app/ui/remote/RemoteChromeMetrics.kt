/*
 * Sizes a strip of buttons and chooses the first layout whose total length fits the available
 * space.
 */
package com.belmevo.app.ui.remote

data class RemoteChromeMetrics(
    val button: Double,
    val spacing: Double,
    val tracks: Int,
    val padding: Double = 8.0,
) {
    fun length(count: Int): Double {
        // Two tracks share rows, so 4 buttons take 2 rows and 5 take 3, and 4 buttons at 42 with
        // spacing 10 need 2*42 + 10 + 16 = 110.
        val rows = if (tracks == 1) count else (count + 1) / 2
        return maxOf(0, rows) * button + maxOf(0, rows - 1) * spacing + padding * 2.0
    }

    companion object {
        /**
         * Candidates run from largest to smallest, and when none fits the smallest is still
         * returned.
         */
        fun fitting(available: Double, count: Int = 4): RemoteChromeMetrics = listOf(
            RemoteChromeMetrics(button = 42.0, spacing = 10.0, tracks = 1),
            RemoteChromeMetrics(button = 36.0, spacing = 6.0, tracks = 1),
            RemoteChromeMetrics(button = 42.0, spacing = 10.0, tracks = 2),
            RemoteChromeMetrics(button = 36.0, spacing = 6.0, tracks = 2),
            RemoteChromeMetrics(button = 34.0, spacing = 4.0, tracks = 2),
        ).firstOrNull { it.length(count) <= available } ?: RemoteChromeMetrics(34.0, 4.0, 2)
    }
}
