package com.belmevo.app.ui.cc

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.withFrameNanos

/** Scrolls to the last item while following the tail, unless a scroll is in progress. */
internal suspend fun scrollToLatestWhileFollowing(
    listState: LazyListState,
    followTail: MutableState<Boolean>,
    windowDetached: State<Boolean>,
) {
    if (!followTail.value || windowDetached.value || listState.isScrollInProgress) return
    withFrameNanos {}
    // Rechecked after the frame, since the user may have started scrolling or stopped following
    // meanwhile.
    if (!followTail.value || listState.isScrollInProgress) return
    val lastIndex = listState.layoutInfo.totalItemsCount - 1
    // Int.MAX_VALUE clamps to the end of the last item.
    if (lastIndex >= 0) listState.scrollToItem(lastIndex, scrollOffset = Int.MAX_VALUE)
}
