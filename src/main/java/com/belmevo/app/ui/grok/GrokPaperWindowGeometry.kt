/*
 * Turns a lazy-list layout snapshot into a GrokPaperFrame, then into a window request. frame looks
 * only at visible items whose key matches the row at the same index after the leading items, and
 * averages their heights. request uses that average to estimate the pixel distances above and
 * below the visible rows. It passes them to GrokPaperWindowPolicy.decide and turns the decision
 * into a request naming a block id. memoryKeep uses the same frame to find the rows to keep under
 * memory pressure.
 */
package com.belmevo.app.ui.grok

import androidx.compose.foundation.lazy.LazyListLayoutInfo
import kotlin.math.ceil
import kotlin.ranges.IntRange

/** 由真实几何算出 request 或 null */
object GrokPaperWindowGeometry {
    /**
     * Returns null when the usable viewport is at most one pixel, there are no rows, or no visible
     * item matches its row's key.
     */
    fun frame(
        info: LazyListLayoutInfo,
        rowCount: Int,
        keyAt: (Int) -> String?,
        leadingItems: Int,
    ): GrokPaperFrame? {
        // Content padding is left out, so vs..ve is the band where rows can actually show.
        val vs = info.viewportStartOffset + info.beforeContentPadding
        val ve = info.viewportEndOffset - info.afterContentPadding
        val vp = (ve - vs).toDouble()
        if (vp <= 1.0 || rowCount == 0) return null
        // 只统计 key 与行号对齐的可见项
        var firstRow = -1
        var lastRow = -1
        var firstHidden = 0
        var lastHidden = 0
        var sum = 0L
        var cnt = 0
        for (it in info.visibleItemsInfo) {
            val row = it.index - leadingItems
            if (row !in 0 until rowCount || keyAt(row) != it.key) continue
            if (firstRow < 0) {
                firstRow = row
                // Pixels of the first matched item that sit above the viewport top; zero when it
                // starts inside.
                firstHidden = (vs - it.offset).coerceAtLeast(0)
            }
            lastRow = row
            lastHidden = (it.offset + it.size - ve).coerceAtLeast(0)
            sum += it.size
            cnt++
        }
        if (cnt == 0) return null
        // The average row height is floored at 1.0, so the divisions by it later stay finite.
        return GrokPaperFrame(rowCount, firstRow, firstHidden, lastRow, lastHidden, maxOf(1.0, sum.toDouble() / cnt), vp)
    }

    /** 由帧几何算出窗口请求；无需操作时为 null */
    fun request(
        frame: GrokPaperFrame,
        following: Boolean,
        detached: Boolean,
        canAttachOlder: Boolean,
        blockIdAt: (Int) -> String?,
    ): GrokPaperWindowRequest? {
        // Example: firstRow 10, averageRow 50 and firstHidden 20 give above = 520 pixels.
        val above = frame.firstRow * frame.averageRow + frame.firstHidden
        val below = (frame.rows - 1 - frame.lastRow) * frame.averageRow + frame.lastHidden
        // For UnloadTail, n rows are dropped from the end, so the request carries the id of row
        // rows - n, the first dropped row. A count of zero gives null.
        return when (val decision = GrokPaperWindowPolicy.decide(GrokPaperWindowPolicy.Geometry(above, below, frame.viewport, frame.rows, following), canAttachOlder, detached)) {
            GrokPaperWindowPolicy.Decision.None -> null
            GrokPaperWindowPolicy.Decision.AttachOlder -> GrokPaperWindowRequest.AttachOlder
            GrokPaperWindowPolicy.Decision.AttachNewer -> GrokPaperWindowRequest.AttachNewer
            is GrokPaperWindowPolicy.Decision.UnloadHead ->
                // 不越过 firstRow，首个可见行留在窗中
                minOf(rowBudget(decision.height, decision.rows, frame.averageRow), frame.firstRow)
                    .takeIf { n -> n > 0 }?.let { blockIdAt(it) }?.let { GrokPaperWindowRequest.UnloadHead(it) }
            is GrokPaperWindowPolicy.Decision.UnloadTail ->
                minOf(rowBudget(decision.height, decision.rows, frame.averageRow), frame.rows - 1 - frame.lastRow)
                    .takeIf { n -> n > 0 }?.let { blockIdAt(frame.rows - it) }?.let { GrokPaperWindowRequest.UnloadTail(it) }
        }
    }

    /** 高度为无穷时只按行数上限裁剪，否则按平均行高折算行数 */
    private fun rowBudget(height: Double, rows: Int, average: Double): Int =
        if (height.isInfinite()) rows else minOf(rows.toLong(), (height / average).toLong()).toInt()

    /** 内存告警时保留的行号区间：可见行上下各留 memoryWarningKeepScreens 屏折算的行数 */
    fun memoryKeep(frame: GrokPaperFrame): IntRange {
        // Example: viewport 800, average 40 and 10 keep screens give a margin of 200 rows each
        // side, clamped to 0..rows-1.
        val margin = ceil(frame.viewport * GrokPaperWindowPolicy.memoryWarningKeepScreens / frame.averageRow).toInt()
        return maxOf(0, frame.firstRow - margin)..minOf(frame.rows - 1, frame.lastRow + margin)
    }
}
