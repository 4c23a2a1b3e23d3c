package com.belmevo.app.ui.chat

/**
 * [PaperLocateScrollPolicy] 给出的滚动计划。
 */
sealed interface PaperLocateScrollPlan {

    /** 直接 snap 到位（无动画）。 */
    data object Snap : PaperLocateScrollPlan

    /** 已在视口内：按 [distance] 像素缓动滑过去。 */
    data class Glide(val distance: Float) : PaperLocateScrollPlan

    /**
     * 目标不在视口内：先 snap 到目标，再瞬间退开 [backoff] 像素，
     * 然后把实际退开的距离缓动滑回。
     */
    data class SnapThenGlide(val backoff: Float) : PaperLocateScrollPlan
}
