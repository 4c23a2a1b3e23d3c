package com.belmevo.app.ui.cc

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** Renders the history row for the block at the given index. */
private class HistoryItemContent(
    private val items: List<CCBlock>,
    private val historyRow: @Composable (CCBlock) -> Unit,
) {
    /**
     * The scope is unused; an index outside items throws IndexOutOfBoundsException.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) = historyRow(items[index])
}
