/*
 * Supplies lazy-list item content by drawing the item at each index through the given history-row
 * composable.
 */
package com.belmevo.app.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class ChatScreenItemContent(
    private val items: List<RenderItem>,
    private val historyRow: @Composable (RenderItem) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this lookup throws.
        val item = items[index]

        historyRow(item)
    }
}
