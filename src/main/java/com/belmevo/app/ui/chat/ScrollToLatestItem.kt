/*
 * Suspending action that jumps the list to its last item.
 */
package com.belmevo.app.ui.chat

import androidx.compose.foundation.lazy.LazyListState

internal class ScrollToLatestItem(
    private val listState: LazyListState
) : suspend () -> Unit {
    override suspend fun invoke() {
        // With 5 items the index is 4. With 0 items coerceAtLeast(1) gives index 0, not -1. The
        // Int.MAX_VALUE offset scrolls as far into that item as the list allows.
        listState.scrollToItem(listState.layoutInfo.totalItemsCount.coerceAtLeast(1) - 1, Int.MAX_VALUE)
    }
}
