/*
 * Restores a saved reading position once, unless none was saved, it was following the tail, or it
 * has no anchor. Otherwise it waits two frames and scrolls to the anchor block at the saved
 * offset.
 */
package com.belmevo.app.ui.cc

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.withFrameNanos

// CCSessionBody 中恢复滚动位置的 LaunchedEffect：等两帧后按保存的锚点恢复一次；
// 已在跟随底部时不恢复。
internal suspend fun ccSessionBodyContentRestoreScroll(
    savedPosition: CCReadingPosition?,
    listState: LazyListState,
    showOlderSlot: Boolean,
    blocks: State<List<CCBlock>>,
    followTail: MutableState<Boolean>,
) {
    if (savedPosition == null || savedPosition.followTail) return
    val anchor = savedPosition.anchorId ?: return
    withFrameNanos {}
    withFrameNanos {}
    val contentIdx = blocks.value.indexOfFirst { it.id == anchor }
    // Skips the scroll if the anchor is gone or tail following was turned on during the wait.
    if (contentIdx >= 0 && !followTail.value) {
        val listIdx = contentIdx + (if (showOlderSlot) 1 else 0)
        listState.scrollToItem(listIdx, savedPosition.offset)
    }
}
