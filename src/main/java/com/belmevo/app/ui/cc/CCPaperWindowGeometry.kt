/*
 * Turns one LazyList layout snapshot into frame metrics, then into a request to attach or unload
 * rows. frame scans the visible items, keeps only rows whose key matches idAt, and records the
 * first and last such rows, their clipped pixels and the mean row size. request must be given that
 * frame: it estimates off-screen distance above and below from the average, asks
 * CCPaperWindowPolicy.decide, and maps the decision. Unload decisions become a row count via
 * rowBudget and a stable index via sourceIndexAt.
 */
package com.belmevo.app.ui.cc

import androidx.compose.foundation.lazy.LazyListLayoutInfo
import kotlin.math.max
import kotlin.math.min

/**
 * Converts one settled LazyList frame into the pure movable-paper request. Only keyed current-window
 * rows are authoritative; every unmeasured distance is reserved at the frame average. [sourceIndexAt]
 * maps an already key-validated current row to its stable source index.
 */
internal object CCPaperWindowGeometry {
    fun frame(
        info: LazyListLayoutInfo,
        rowCount: Int,
        idAt: (Int) -> String?,
        leadingItems: Int,
    ): CCPaperFrame? {
        // The usable viewport excludes content padding; one pixel or less, or no rows, yields no
        // frame.
        val start = info.viewportStartOffset + info.beforeContentPadding
        val end = info.viewportEndOffset - info.afterContentPadding
        val viewport = end - start
        if (viewport <= 1 || rowCount == 0) return null
        var first = -1
        var last = -1
        var firstHidden = 0
        var lastHidden = 0
        var measured = 0L
        var visible = 0
        info.visibleItemsInfo.forEach { item ->
            val row = item.index - leadingItems
            // Leading items are shifted out, and an item whose key no longer matches its row is
            // ignored, so stale items never count.
            if (row in 0 until rowCount && idAt(row) == item.key) {
                if (first < 0) {
                    first = row
                    // Pixels of the first matched row above the start, e.g. start 0 and offset -30
                    // give 30.
                    firstHidden = max(0, start - item.offset)
                }
                last = row
                // Overwritten on each match, so it ends as the overflow of the last matched row
                // past the end.
                lastHidden = max(0, item.offset + item.size - end)
                measured += item.size
                visible++
            }
        }
        if (visible == 0) return null
        // The average is floored at 1, so rowBudget never divides by zero.
        return CCPaperFrame(
            rows = rowCount,
            firstRow = first,
            firstHidden = firstHidden,
            lastRow = last,
            lastHidden = lastHidden,
            averageRow = max(1.0, measured.toDouble() / visible),
            viewport = viewport.toDouble(),
        )
    }

    fun request(
        frame: CCPaperFrame,
        following: Boolean,
        detached: Boolean,
        canAttachOlder: Boolean,
        limits: CCPaperWindowPolicy.Limits = CCPaperWindowPolicy.limits,
        sourceIndexAt: (Int) -> Int?,
    ): CCPaperWindowRequest? {
        // E.g. firstRow 10, average 50 and 20 hidden pixels give 520 above.
        val above = frame.firstRow * frame.averageRow + frame.firstHidden
        val below = (frame.rows - 1 - frame.lastRow) * frame.averageRow + frame.lastHidden
        return when (
            val decision = CCPaperWindowPolicy.decide(
                CCPaperWindowPolicy.Geometry(above, below, frame.viewport, frame.rows, following),
                canAttachOlder,
                detached,
                limits,
            )
        ) {
            CCPaperWindowPolicy.Decision.None -> null
            CCPaperWindowPolicy.Decision.AttachOlder -> CCPaperWindowRequest.AttachOlder
            CCPaperWindowPolicy.Decision.AttachNewer -> CCPaperWindowRequest.AttachNewer
            is CCPaperWindowPolicy.Decision.UnloadHead -> {
                // The cap keeps visible rows; the index sent is the first mapped row at or after
                // the cut, and a zero cut sends nothing.
                val rows = min(rowBudget(decision.height, decision.rows, frame.averageRow), frame.firstRow)
                (rows..frame.firstRow).firstNotNullOfOrNull(sourceIndexAt)
                    ?.takeIf { rows > 0 }?.let(CCPaperWindowRequest::UnloadHead)
            }
            is CCPaperWindowPolicy.Decision.UnloadTail -> {
                val rows = min(rowBudget(decision.height, decision.rows, frame.averageRow), frame.rows - 1 - frame.lastRow)
                if (rows <= 0) null
                else {
                    // Smallest stable index among the rows to drop.
                    val removed = (frame.rows - rows until frame.rows).mapNotNull(sourceIndexAt).minOrNull() ?: return null
                    val anchor = (frame.lastRow downTo 0).firstNotNullOfOrNull(sourceIndexAt)
                    // Unloads only when the cut lies past the last mapped row still kept.
                    if (anchor == null || removed > anchor) CCPaperWindowRequest.UnloadTail(removed) else null
                }
            }
        }
    }

    /** Number of rows fitting into [height] at the given [average] row size, capped at [rows]. */
    private fun rowBudget(height: Double, rows: Int, average: Double): Int =
        if (height.isInfinite()) rows else min(rows.toLong(), (height / average).toLong()).toInt()
}
