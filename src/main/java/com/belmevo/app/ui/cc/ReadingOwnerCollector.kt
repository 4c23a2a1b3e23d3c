/*
 * Turns each list layout update into the current reading owner. The owner is the question row at
 * or above the viewport middle; failing that, a marker for rows before the loaded window; failing
 * that, no question.
 */
package com.belmevo.app.ui.cc

import androidx.compose.foundation.lazy.LazyListLayoutInfo
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Tracks which user question owns the reading position, using the visible
 * items at or above the middle of the viewport.
 */
internal class ReadingOwnerCollector(
    private val sticky: CCStickyReading,
    private val viewModel: CCSessionViewModel,
    private val leading: Int,
    private val readingOwner: MutableState<CCReadingOwner>,
) : FlowCollector<LazyListLayoutInfo> {
    override suspend fun emit(value: LazyListLayoutInfo) {
        // This is the viewport midpoint: for example, offsets 0 and 1000 give 500.
        val middle = (value.viewportStartOffset + value.viewportEndOffset) / 2
        // Only items whose top edge lies at or above the midpoint qualify, and each index is
        // shifted down by leading, so index 3 with leading 1 becomes 2.
        val candidates = value.visibleItemsInfo
            .filter { it.offset <= middle }
            .map { it.key to it.index - leading }
        // When no row qualifies and windowStart is above zero, the owner is reported as lying
        // before the loaded window.
        readingOwner.value =
            sticky.readingUserAtOrAbove(candidates)
                ?.let { CCReadingOwner.Row(it.id) }
                ?: if (viewModel.windowStart > 0) CCReadingOwner.BeforeWindow
                else {
                    // With the window at its start, readingUser gets the same candidates before
                    // the owner falls back to NoQuestion.
                    sticky.readingUser(candidates)
                        ?.let { CCReadingOwner.Row(it.id) }
                        ?: CCReadingOwner.NoQuestion
                }
    }
}
