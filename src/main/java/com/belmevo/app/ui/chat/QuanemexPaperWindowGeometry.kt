/*
 * Turns a scroll frame into a window request by estimating the pixel distance above and below the
 * viewport and passing it to CCPaperWindowPolicy for a decision. For unload decisions, it picks
 * from keys and sources the source at which to cut. memoryKeep separately bounds a ten-screen band
 * around the viewport. Every scan skips rows that have no key or no mapped source.
 */
package com.belmevo.app.ui.chat

import com.belmevo.app.ui.cc.CCPaperFrame
import com.belmevo.app.ui.cc.CCPaperWindowPolicy

object QuanemexPaperWindowGeometry {
    /**
     * 根据纸面离顶端和底端的像素距离，决定挂载更旧/更新的消息，或卸载头部/尾部的来源。
     */
    fun request(
        frame: CCPaperFrame,
        following: Boolean,
        detached: Boolean,
        canAttachOlder: Boolean,
        keys: List<String>,
        sources: Map<String, String>
    ): PaperWindowRequest? {
        // Hidden rows above are counted at the average height, plus the hidden part of the first
        // visible row; for example, firstRow 5, average 40 and firstHidden 12 give 212 px.
        val headDistance = frame.firstRow * frame.averageRow + frame.firstHidden
        val tailDistance = (frame.rows - 1 - frame.lastRow) * frame.averageRow + frame.lastHidden
        val geometry = CCPaperWindowPolicy.Geometry(headDistance, tailDistance, frame.viewport, frame.rows, following)
        return when (val decision = CCPaperWindowPolicy.decide(geometry, canAttachOlder, detached)) {
            CCPaperWindowPolicy.Decision.None -> null
            CCPaperWindowPolicy.Decision.AttachOlder -> PaperWindowRequest.AttachOlder
            CCPaperWindowPolicy.Decision.AttachNewer -> PaperWindowRequest.AttachNewer
            is CCPaperWindowPolicy.Decision.UnloadHead -> {
                val rows = rowBudget(decision.height, decision.rows, frame.averageRow)
                // Capped at the first visible row; zero or less means there is nothing above it to
                // drop.
                val firstKept = minOf(rows, frame.firstRow)
                if (firstKept <= 0) null
                else {
                    val anchor = (firstKept..frame.firstRow).firstNotNullOfOrNull { sources[keys.getOrNull(it) ?: return@firstNotNullOfOrNull null] }
                    val firstSource = keys.getOrNull(0)?.let { sources[it] }
                    anchor?.takeIf { it != firstSource }?.let(PaperWindowRequest::UnloadHead)
                }
            }
            // 尾部卸载的来源不能与当前可见最后一行的来源相同。
            is CCPaperWindowPolicy.Decision.UnloadTail -> {
                // Capped at the count of rows after the last visible row, so the anchor scan
                // covers only those hidden rows.
                val rows = minOf(rowBudget(decision.height, decision.rows, frame.averageRow), frame.rows - 1 - frame.lastRow)
                if (rows <= 0) null
                else {
                    val anchor = (frame.rows - rows until frame.rows).firstNotNullOfOrNull { sources[keys.getOrNull(it) ?: return@firstNotNullOfOrNull null] }
                    val lastSource = (frame.lastRow downTo 0).firstNotNullOfOrNull { sources[keys.getOrNull(it) ?: return@firstNotNullOfOrNull null] }
                    if (anchor != null && anchor != lastSource) PaperWindowRequest.UnloadTail(anchor) else null
                }
            }
        }
    }

    /**
     * An infinite height leaves only the row count as the limit; otherwise height is converted to
     * average rows and truncated, so 1000 / 40 gives 25, and a cap of 30 keeps 25.
     */
    private fun rowBudget(height: Double, rows: Int, average: Double) =
        if (height.isInfinite()) rows else minOf(rows.toLong(), (height / average).toLong()).toInt()

    /** 视口前后各保留十屏，返回保留范围两端的来源；范围已到最后一行时新端为 null。 */
    fun memoryKeep(
        frame: CCPaperFrame,
        keys: List<String>,
        sources: Map<String, String>
    ): Pair<String, String?>? {
        // Ten viewports measured in rows and rounded up: a viewport of 800 at an average of 50
        // gives 160.
        val margin = kotlin.math.ceil(frame.viewport * 10.0 / frame.averageRow).toInt()
        val oldKeep = maxOf(0, frame.firstRow - margin)
        val newKeep = minOf(frame.rows - 1, frame.lastRow + margin)
        val anchor = (oldKeep..newKeep).firstNotNullOfOrNull { sources[keys.getOrNull(it) ?: return@firstNotNullOfOrNull null] } ?: return null
        // Null once the kept range reaches the last row; otherwise it is the source nearest the
        // range's newer end.
        val newer = if (newKeep >= frame.rows - 1) null else
            (newKeep downTo oldKeep).firstNotNullOfOrNull { sources[keys.getOrNull(it) ?: return@firstNotNullOfOrNull null] }
        return if (newer != null || newKeep >= frame.rows - 1) anchor to newer else null
    }
}
