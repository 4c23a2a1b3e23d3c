package com.belmevo.app.ui.dsh

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.first

// Suspends until the list lays out every current row plus its two extra items.
internal suspend fun awaitPainted(list: LazyListState, currentKeys: State<List<String>>): Boolean {
    // Never returns false: it suspends, possibly until cancelled, until the counts first match.
    return snapshotFlow { list.layoutInfo.totalItemsCount == currentKeyList(currentKeys).size + 2 }
        .first { return@first it }
}
