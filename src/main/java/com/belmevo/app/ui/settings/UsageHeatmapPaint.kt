/*
 * Turns per-day engine turn data into cell paints. snapshot resolves the legend engines and the
 * visible subset, finds the largest visible daily total, then paints each day against that
 * maximum. Within a cell, every layer shares one opacity, bucketed from the cell's total relative
 * to the maximum. Compact mode keeps only the dominant engine, while full mode keeps one layer per
 * stack slice.
 */
package com.belmevo.app.ui.settings

internal object UsageHeatmapPaint {

    fun snapshot(
        days: List<UsageHeatmapDayTurns>,
        hidden: Set<UsageHeatmapEngine>,
        compact: Boolean,
        codingMode: Boolean = false,
    ): UsageHeatmapSnapshot {
        val available = UsageHeatmapFilter.legendEngines(days, codingMode)
        val visible = UsageHeatmapFilter.visible(available, hidden)
        // The maximum is 0 when days is empty, and codingOpacity then yields 0 for every cell.
        val maxCoding = days.maxOfOrNull { UsageHeatmapFilter.selectedTotal(it, visible) } ?: 0
        val paints = days.map { paint(it, visible, maxCoding, compact) }
        return UsageHeatmapSnapshot(available, visible, maxCoding, paints)
    }

    fun paint(
        day: UsageHeatmapDayTurns,
        visible: List<UsageHeatmapEngine>,
        maxCoding: Int,
        compact: Boolean,
    ): UsageHeatmapCellPaint {
        val stack = UsageHeatmapFilter.stack(day, visible)
        if (stack.isEmpty()) return UsageHeatmapCellPaint(emptyList())
        val coding = UsageHeatmapFilter.selectedTotal(day, visible)
        val opacity = codingOpacity(coding, maxCoding)
        return if (compact) {
            // On equal fractions, maxBy keeps the first slice in stack order.
            val dominant = stack.maxBy { it.fraction }
            UsageHeatmapCellPaint(
                listOf(UsageHeatmapLayer(dominant.engine, opacity, 1f)),
            )
        } else {
            UsageHeatmapCellPaint(
                stack.map { slice ->
                    UsageHeatmapLayer(slice.engine, opacity, slice.fraction)
                },
            )
        }
    }

    fun codingOpacity(total: Int, maxCoding: Int): Float = when {
        total <= 0 || maxCoding <= 0 -> 0f
        // Example: a total of 30 against a maximum of 100 gives a ratio of 0.3, which is above
        // 0.25, so the result is 0.55.
        total.toDouble() / maxCoding <= 0.25 -> 0.35f
        total.toDouble() / maxCoding <= 0.5 -> 0.55f
        total.toDouble() / maxCoding <= 0.75 -> 0.78f
        else -> 1f
    }
}
