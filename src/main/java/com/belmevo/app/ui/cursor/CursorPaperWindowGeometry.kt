package com.belmevo.app.ui.cursor

import androidx.compose.foundation.lazy.LazyListLayoutInfo
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

/**
 * Derives transcript window facts from a lazy-list frame.
 *
 * Only the rows LazyColumn has laid out are measured; their average height stands in for the rows
 * outside the viewport.
 */
object CursorPaperWindowGeometry {
    /**
     * Measures the viewport and the visible domain rows. Returns null when the viewport is empty,
     * there are no rows, or no visible item matches its domain row.
     */
    fun frame(
        info: LazyListLayoutInfo,
        rowCount: Int,
        keyAt: (Int) -> String,
        leadingItems: Int,
    ): CursorPaperFrame? {
        // Content padding is excluded, so the viewport is only the area where rows can show.
        val viewportStart = info.viewportStartOffset + info.beforeContentPadding
        val viewportEnd = info.viewportEndOffset - info.afterContentPadding
        val viewportHeight = viewportEnd - viewportStart
        // A viewport of one pixel or less is treated as no viewport.
        if (viewportHeight <= 1 || rowCount == 0) return null

        var firstRow = -1
        var lastRow = -1
        var firstHidden = 0
        var lastHidden = 0
        var measuredHeight = 0.0
        var measured = 0
        // The loop variable shadows the layout info. Visible items come in index order, so the
        // first match fixes firstRow.
        for (info in info.visibleItemsInfo) {
            val row = info.index - leadingItems
            // Leading items and items whose key does not match their row are not domain rows.
            if (row < 0 || row >= rowCount || keyAt(row) != info.key) continue
            if (firstRow < 0) {
                firstRow = row
                // This is the part of the first row above the viewport top. For example, start 0
                // and offset -30 hide 30 px.
                firstHidden = max(0, viewportStart - info.offset)
            }
            lastRow = row
            // This is overwritten on each match, so it ends up holding the overhang of the last
            // matching row below the viewport.
            lastHidden = max(0, info.offset + info.size - viewportEnd)
            measuredHeight += info.size
            measured += 1
        }
        if (measured == 0) return null
        // Average measured row height, never below one pixel.
        val averageRow = max(1.0, measuredHeight / measured)
        return CursorPaperFrame(
            rows = rowCount,
            firstRow = firstRow,
            firstHidden = firstHidden,
            lastRow = lastRow,
            lastHidden = lastHidden,
            averageRow = averageRow,
            viewport = viewportHeight.toDouble(),
        )
    }

    /**
     * Turns the policy decision for this frame into a loader request: `None` gives null, `Unload*`
     * names the user turn at the unload boundary, and `Attach*` asks for the next page on that side.
     */
    fun request(
        frame: CursorPaperFrame,
        following: Boolean,
        detached: Boolean,
        canAttachOlder: Boolean,
        userTurnFrom: (Int) -> String?,
    ): CursorPaperWindowRequest? {
        // Estimated pixel height of the content outside the viewport on each side.
        val above = frame.firstRow * frame.averageRow + frame.firstHidden
        // For example, 100 rows, lastRow 89, averageRow 50 and lastHidden 20 give 10 * 50 + 20 =
        // 520 px below.
        val below = (frame.rows - 1 - frame.lastRow) * frame.averageRow + frame.lastHidden
        return when (val decision = CursorPaperWindowPolicy.decide(
            CursorPaperWindowPolicy.Geometry(above, below, frame.viewport, frame.rows, following),
            canAttachOlder,
            detached,
        )) {
            CursorPaperWindowPolicy.Decision.None -> null
            CursorPaperWindowPolicy.Decision.AttachOlder -> CursorPaperWindowRequest.AttachOlder
            CursorPaperWindowPolicy.Decision.AttachNewer -> CursorPaperWindowRequest.AttachNewer
            is CursorPaperWindowPolicy.Decision.UnloadHead -> {
                // This is the count of head rows to drop. It is capped by the policy and by
                // firstRow, so visible rows are never unloaded.
                val rows = rowsFor(decision.height, frame.averageRow)
                    .coerceAtMost(decision.rows).coerceAtMost(frame.firstRow)
                // The row right after the dropped count is looked up; a null turn makes no
                // request.
                rows.takeIf { it > 0 }?.let(userTurnFrom)?.let { keep ->
                    // Unload can move only whole turns. Keeping the current first user turn would
                    // unload nothing, so no request is made.
                    if (keep == userTurnFrom(0)) null else CursorPaperWindowRequest.UnloadHead(keep)
                }
            }
            is CursorPaperWindowPolicy.Decision.UnloadTail ->
                rowsFor(decision.height, frame.averageRow)
                    .coerceAtMost(decision.rows)
                    .coerceAtMost(frame.rows - 1 - frame.lastRow)
                    .takeIf { it > 0 }
                    ?.let { userTurnFrom(frame.rows - it) }
                    ?.let(CursorPaperWindowRequest::UnloadTail)
        }
    }

    /** Rows kept under memory pressure: [CursorPaperWindowPolicy.memoryWarningKeepScreens] beyond each visible edge. */
    fun memoryKeep(frame: CursorPaperFrame): IntRange {
        // For example, an 800 px viewport times 10 screens over a 100 px average row gives 80 rows
        // on each side.
        val rows = ceil(frame.viewport * CursorPaperWindowPolicy.memoryWarningKeepScreens / frame.averageRow).toInt()
        return max(0, frame.firstRow - rows)..min(frame.rows - 1, frame.lastRow + rows)
    }

    // Rows that fit into [pixels] at the average row height; an infinite height sets no limit.
    private fun rowsFor(pixels: Double, averageRow: Double): Int =
        if (pixels.isInfinite()) Int.MAX_VALUE else (pixels / averageRow).toLong().coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
}
