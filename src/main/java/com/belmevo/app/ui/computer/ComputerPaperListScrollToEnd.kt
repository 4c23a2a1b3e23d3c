/*
 * Scrolls to the very bottom of the last item. An empty list clamps the target index to 0.
 */
package com.belmevo.app.ui.computer

import androidx.compose.foundation.lazy.LazyListState

private class ComputerPaperListScrollToEnd(
    private val listState: LazyListState,
) {
    suspend fun run() {
        val lastIndex = (listState.layoutInfo.totalItemsCount - 1).coerceAtLeast(0)
        listState.scrollToItem(lastIndex, Int.MAX_VALUE)
    }
}
