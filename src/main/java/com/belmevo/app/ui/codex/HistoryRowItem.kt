/*
 * Renders one lazy-list item by looking up the entry at the given index, casting it to CodexBlock
 * and passing it to the row composable.
 */
package com.belmevo.app.ui.codex

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class HistoryRowItem(
    private val items: List<*>,
    private val historyRow: @Composable (CodexBlock) -> Unit,
) {
    @Composable
    fun LazyItemScope.Item(index: Int) {
        val block = items[index] as CodexBlock
        historyRow(block)
    }
}
