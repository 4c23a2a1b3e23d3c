/*
 * Watches the lazy list's layout and passes each snapshot to a sticky-reading tracker, then copies
 * any result it publishes into the reading owner and view model.
 */
package com.belmevo.app.ui.cc

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow

internal suspend fun collectStickyReading(
    showOlderSlot: Boolean,
    blocks: State<List<CCBlock>>,
    listState: LazyListState,
    ui: CCSessionViewModel,
    readingOwner: MutableState<CCReadingOwner?>,
) {
    val reading = CCStickyReading(blocks.value, ::isStickyUserQuestion)
    // An older-history slot takes list index 0, so indices and the total drop by one: list index 5
    // maps to block index 4.
    val olderSlot = if (showOlderSlot) 1 else 0
    snapshotFlow { listState.layoutInfo }.collect { layout ->
        val keyed = layout.visibleItemsInfo.mapNotNull { info ->
            (info.key as? String)?.let { id -> id to (info.index - olderSlot) }
        }
        reading.publish(
            visible = keyed,
            totalItems = layout.totalItemsCount - olderSlot,
            viewportStart = layout.viewportStartOffset,
            viewportEnd = layout.viewportEndOffset,
            atListEnd = layout.visibleItemsInfo.lastOrNull()?.let {
                // At the end only when the last visible row is the final item and its bottom fits
                // the viewport; no visible rows also counts as the end.
                it.index == layout.totalItemsCount - 1 &&
                    it.offset + it.size <= layout.viewportEndOffset
            } ?: true,
        )?.let { public ->
            readingOwner.value = public.owner
            ui.setReadingPosition(public.position)
            if (public.present) ui.setPaperPresented(true)
        }
    }
}
