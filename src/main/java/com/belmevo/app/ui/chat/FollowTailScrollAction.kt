/*
 * Scrolls the chat list to its last item when tail-following is on and the user is not scrolling.
 */
package com.belmevo.app.ui.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import kotlinx.coroutines.CoroutineScope

internal class FollowTailScrollAction(
    private val listState: LazyListState,
    private val renderItems: List<RenderItem>,
    private val followTail: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (!followTail.value) return
        if (listState.isScrollInProgress || renderItems.isEmpty()) return
        // Waiting one frame lets layout include new items, so both conditions are checked again
        // afterwards. With zero items the target clamps to index 0.
        withFrameNanos {}
        if (!followTail.value || listState.isScrollInProgress) return
        val target = listState.layoutInfo.totalItemsCount.coerceAtLeast(1) - 1
        listState.scrollToItem(target, scrollOffset = Int.MAX_VALUE)
    }
}
