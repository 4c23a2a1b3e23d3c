/*
 * Turns layout measurements into a PaperLocateScrollPlan without touching the list, so the choice
 * depends only on the numbers passed in.
 */
package com.belmevo.app.ui.chat

import kotlin.math.abs

/**
 * locate 跳转的滚动策略。
 *
 * 此处只放 **纯函数**；实际滚动由 [locateScrollToItem] 执行。
 */
object PaperLocateScrollPolicy {

    /** 缓动时长（毫秒）。 */
    const val DURATION_MS = 280

    fun plan(
        visibleOffset: Int?,
        scrollOffset: Int,
        targetIndex: Int,
        firstVisibleIndex: Int,
        viewportHeight: Int,
    ): PaperLocateScrollPlan {
        // 视口尚未测量：直接 snap。
        if (viewportHeight <= 0) return PaperLocateScrollPlan.Snap
        return if (visibleOffset != null) {
            // For example, offset 300 and scrollOffset 20 give 320, and scrolling by 320 leaves
            // the item at offset -20, the same position scrollToItem would give.
            val distance = (visibleOffset + scrollOffset).toFloat()
            if (abs(distance) < 1f) PaperLocateScrollPlan.Snap
            else PaperLocateScrollPlan.Glide(distance)
        } else {
            // 目标不在视口内：snap 后朝来向退开视口高度的一部分，再缓动滑回。
            // 目标在首个可见项之后时向上退开，否则向下。
            val backoff = viewportHeight * BACKOFF_VIEWPORT_FRACTION
            PaperLocateScrollPlan.SnapThenGlide(
                backoff = if (targetIndex >= firstVisibleIndex) -backoff else backoff
            )
        }
    }

    /**
     * snap 后退开的距离占视口高度的比例。
     */
    const val BACKOFF_VIEWPORT_FRACTION = 0.9f
}
