/*
 * Jumps instantly, without animation, to the list's final item.
 */
package com.belmevo.app.ui.cursor

/**
 * 将 [listState] 滚动到最后一项；偏移量取最大值，使列表停在最底部。
 */
internal suspend fun scrollToLastItem(listState: androidx.compose.foundation.lazy.LazyListState) {
    // With 0 items, -1 becomes index 0.
    val lastIndex = (listState.layoutInfo.totalItemsCount - 1).coerceAtLeast(0)
    listState.scrollToItem(lastIndex, scrollOffset = Int.MAX_VALUE)
}
