/*
 * Suspends until the list reports enough items to cover the current paint list, then returns true.
 */
package com.belmevo.app.ui.grok

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.first

suspend fun awaitItemsLoaded(listState: LazyListState, currentPaint: State<List<GrokPaintItem>>): Boolean =
    snapshotFlow {
        // Re-evaluated on each snapshot change; with 5 paint items it waits until the list has at
        // least 6 items.
        listState.layoutInfo.totalItemsCount >= currentPaint.value.size + 1
    }.first { it }
