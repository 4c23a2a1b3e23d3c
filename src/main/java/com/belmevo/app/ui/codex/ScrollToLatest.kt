/*
 * Leaves locate mode, resumes following latest and scrolls to the last item, doing nothing while
 * the re-anchor count is zero.
 */
package com.belmevo.app.ui.codex

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.withFrameNanos

/**
 * 结束定位、恢复跟随最新，并滚动到最后一个条目。
 */
suspend fun scrollToLatest(
    listState: LazyListState,
    latestReanchorsState: State<Int>,
    locatingState: MutableState<Boolean>,
    followLatestState: MutableState<Boolean>,
) {
    if (latestReanchorsState.value == 0) return
    locatingState.value = false
    followLatestState.value = true
    // 等待两帧后再滚动到末项。
    withFrameNanos { }
    withFrameNanos { }
    val last = listState.layoutInfo.totalItemsCount
    // Skips empty lists; the maximal offset scrolls as far into the last item as allowed.
    if (last > 0) listState.scrollToItem(last - 1, Int.MAX_VALUE)
}
