/*
 * Animates the list to the last row and does nothing when there are no rows.
 */
package com.belmevo.app.ui.pi

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

internal suspend fun scrollToLatest(
    listState: LazyListState,
    store: PiStore,
    rows: MutableState<List<PiPaperRow>>
) {
    val total = rows.value.size
    if (total == 0) return
    // When earlier messages can be loaded, the target index moves up by one, so 5 rows scroll to
    // index 5 instead of 4.
    val overflow = if (store.state.value.canLoadEarlier) 1 else 0
    listState.animateScrollToItem(total - 1 + overflow)
}
