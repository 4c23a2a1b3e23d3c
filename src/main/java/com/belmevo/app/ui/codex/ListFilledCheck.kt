package com.belmevo.app.ui.codex

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.first

/**
 * Only ever returns true; if the list never fills it suspends indefinitely, so the caller bounds
 * it with a timeout.
 */
internal suspend fun awaitListFilled(
    listState: LazyListState,
    currentPaper: State<List<CodexBlock>>,
): Boolean =
    // Waits until the list holds every block of the current paper plus the leading slot.
    snapshotFlow { listState.layoutInfo.totalItemsCount >= currentPaper.value.size + 1 }
        .first { it }
