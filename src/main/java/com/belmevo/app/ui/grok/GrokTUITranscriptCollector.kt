/*
 * Turns each lazy-list layout into the id of the user turn being read. It asks
 * stickyReading.passed which turns are passed, giving it the viewport centre and a lookup of
 * visible item offsets. AgentStickyLocatePolicy.readingUserId maps that result to a user id, which
 * is reported through onReadingUser.
 */
package com.belmevo.app.ui.grok

import androidx.compose.foundation.lazy.LazyListLayoutInfo
import com.belmevo.app.ui.cc.AgentStickyLocatePolicy
import kotlinx.coroutines.flow.FlowCollector

private class GrokTUITranscriptCollector(
    private val stickyReading: GrokStickyReading,
    private val olderSlot: Int,
    private val onReadingUser: (String?) -> Unit,
    private val hasOlder: Boolean,
) : FlowCollector<LazyListLayoutInfo> {
    override suspend fun emit(layoutInfo: LazyListLayoutInfo) {
        // With no visible items nothing is reported; otherwise the first visible item's index is
        // passed as the newest index.
        val newest = layoutInfo.visibleItemsInfo.firstOrNull() ?: return
        // Vertical midpoint in viewport coordinates, e.g. start 0 and height 800 give 400.
        val viewportCenter = layoutInfo.viewportStartOffset + layoutInfo.viewportSize.height / 2
        val passed = stickyReading.passed(
            olderSlot,
            newest.index,
            viewportCenter,
        ) { index ->
            layoutInfo.visibleItemsInfo.firstOrNull { item -> item.index == index }?.offset
        }
        onReadingUser(
            AgentStickyLocatePolicy.readingUserId(
                stickyReading.userTurnIds,
                passed,
                hasOlder,
            ),
        )
    }
}
