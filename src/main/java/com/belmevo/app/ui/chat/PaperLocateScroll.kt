/*
 * Moves a LazyListState to an item using the plan PaperLocateScrollPolicy derives from the current
 * layout: an eased glide when the target is visible, an instant jump plus an eased return from a
 * backed-off position when it is not, or a plain jump. Afterwards the index is read again, and the
 * list jumps once more if the item did not land.
 */
package com.belmevo.app.ui.chat

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import java.util.concurrent.CancellationException
import kotlin.math.abs

/**
 * 目标在当前视口内时缓动滑过去，否则先瞬移 snap 再缓动滑补。
 */
suspend fun LazyListState.locateScrollToItem(index: Int, scrollOffset: Int = 0) =
    locateScrollToItem({ index }, scrollOffset)

/**
 * 按需解析目标位置（动画结束后未落到位则补一次 snap）。详见 [PaperLocateScrollPolicy]。
 * [index] 返回负数视为条目不存在，直接放弃。
 */
suspend fun LazyListState.locateScrollToItem(index: () -> Int, scrollOffset: Int = 0) {
    // The supplier is read here for planning and again after scrolling, so an index that shifted
    // during the animation is still honoured.
    val target = index()
    if (target < 0) return
    val info = layoutInfo
    val item = info.visibleItemsInfo.firstOrNull { it.index == target }
    val plan = PaperLocateScrollPolicy.plan(
        visibleOffset = item?.offset,
        scrollOffset = scrollOffset,
        targetIndex = target,
        firstVisibleIndex = firstVisibleItemIndex,
        viewportHeight = info.viewportSize.height
    )
    val spec = tween<Float>(
        durationMillis = PaperLocateScrollPolicy.DURATION_MS,
        easing = FastOutSlowInEasing
    )
    try {
        when (plan) {
            is PaperLocateScrollPlan.Glide -> animateScrollBy(plan.distance, spec)
            is PaperLocateScrollPlan.SnapThenGlide -> {
                // 先 snap 到目标，再瞬间退开 backoff；consumed 是滚动容器实际走过的
                // 距离（已被滚动范围夹住），只对这段距离做缓动补回。
                scrollToItem(target, scrollOffset)
                // scrollBy returns only the distance the list could really move, so near the top a
                // backoff of -900 might move just -200, and only 200 is animated back.
                val consumed = scrollBy(plan.backoff)
                if (kotlin.math.abs(consumed) >= 1f) animateScrollBy(-consumed, spec)
            }
            PaperLocateScrollPlan.Snap -> scrollToItem(target, scrollOffset)
        }
    } catch (e: CancellationException) {
        // 协程本身已取消则重新抛出；仅滚动被打断时静默返回。
        currentCoroutineContext().ensureActive()
        return
    }

    val finalTarget = index()
    if (finalTarget < 0) return
    val landed = layoutInfo.visibleItemsInfo.firstOrNull { it.index == finalTarget }
    // 没落到位就 snap 纠偏。
    if (landed?.offset?.let { abs(it + scrollOffset) <= 1 } == true) return
    scrollToItem(finalTarget, scrollOffset)
}
