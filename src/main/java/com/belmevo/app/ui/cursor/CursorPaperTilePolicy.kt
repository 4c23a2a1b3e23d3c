/*
 * Splits long transcript content into fixed-height tiles and fixed-line text pages, then expands
 * rows into page items. Streaming content is never split; height tiling uses pageHeight and text
 * paging uses pageLines.
 */
package com.belmevo.app.ui.cursor

object CursorPaperTilePolicy {
    const val pageHeight = 560.0

    const val pageLines = 24

    fun tileCount(measuredHeight: Double, isStreaming: Boolean): Int {
        if (isStreaming) return 1
        // Non-finite, zero or negative heights count as a single tile.
        if (!measuredHeight.isFinite() || measuredHeight <= 0.0) return 1
        if (measuredHeight <= pageHeight) return 1
        // Rounds up, so 1200 / 560 gives 3 tiles.
        return kotlin.math.ceil(measuredHeight / pageHeight).toInt()
    }

    /**
     * A count below 1 is treated as 1 and the index is clamped into range; the last tile takes the
     * remainder, at least 1.0, so 1200 over 3 tiles gives 560, 560 and 80.
     */
    fun tileHeight(measuredHeight: Double, index: Int, count: Int): Double {
        val safeCount = maxOf(1, count)
        val i = index.coerceIn(0, safeCount - 1)
        if (safeCount == 1) return maxOf(1.0, measuredHeight)
        return if (i < safeCount - 1) pageHeight
        else maxOf(1.0, measuredHeight - (safeCount - 1) * pageHeight)
    }

    fun shouldTile(measuredHeight: Double, isStreaming: Boolean): Boolean =
        tileCount(measuredHeight, isStreaming) > 1

    fun pages(text: String, isStreaming: Boolean): List<String> {
        if (isStreaming || text.isEmpty()) return listOf(text)
        // A trailing newline produces an empty final line that counts toward the page size.
        val lines = text.split("\n")
        if (lines.size <= pageLines) return listOf(text)
        // Pages hold 24 lines each, so 50 lines become pages of 24, 24 and 2.
        return lines.chunked(pageLines).map { it.joinToString("\n") }
    }

    fun paperItems(rows: List<CursorTranscriptRow>): List<CursorPaperItem> {
        val out = ArrayList<CursorPaperItem>()
        for ((index, row) in rows.withIndex()) {
            // With no visible bounds passed, only assistant rows among the newest 16 are
            // paginated; older ones stay as one item.
            if (row.kind == "assistant" && CursorPaperMeasurePolicy.shouldPaginateAssistant(index, rows.size, null, null)) {
                val pages = pages(row.text, isStreaming = false)
                pages.forEachIndexed { pi, pageText ->
                    out.add(
                        CursorPaperItem(
                            id = "${row.id}#t$pi",
                            row = row,
                            pageText = pageText,
                            showActions = pi == pages.lastIndex,
                        ),
                    )
                }
            } else {
                out.add(
                    CursorPaperItem(
                        id = "${row.id}#t0",
                        row = row,
                        pageText = row.text,
                        showActions = true,
                    ),
                )
            }
        }
        return out
    }
}
