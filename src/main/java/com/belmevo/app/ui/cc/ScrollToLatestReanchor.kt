/*
 * Jumps to the newest content after a reanchor and first switches the screen back into
 * tail-following mode.
 */
package com.belmevo.app.ui.cc

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.withFrameNanos

/** Waits two frames after reanchoring, then scrolls to the end of the last item. */
internal suspend fun scrollToLatestReanchor(
    listState: LazyListState,
    latestReanchors: State<Int>,
    locateTarget: MutableState<String?>,
    followTail: MutableState<Boolean>,
) {
    // Nothing moves while the reanchor count is still zero.
    if (latestReanchors.value == 0) return
    locateTarget.value = null
    followTail.value = true
    // The two frames let the list lay out the reanchored items before totalItemsCount is read.
    withFrameNanos {}
    withFrameNanos {}
    val lastIndex = listState.layoutInfo.totalItemsCount - 1
    // An offset of Int.MAX_VALUE leaves the list at the very end of the last item; an empty list
    // is skipped.
    if (lastIndex >= 0) listState.scrollToItem(lastIndex, scrollOffset = Int.MAX_VALUE)
}
