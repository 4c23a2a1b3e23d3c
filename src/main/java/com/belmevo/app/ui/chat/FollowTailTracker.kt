/*
 * Watches the lazy list, the paper window and scroll ownership through a snapshot flow and hands
 * each change to FollowTailCollector, which updates the shared followTail state. snapshotFlow
 * never completes, so invoke keeps suspending until its coroutine is cancelled.
 */
package com.belmevo.app.ui.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow

internal class FollowTailTracker(
    private val scrollOwnership: State<Boolean>,
    private val listState: LazyListState,
    private val currentPaperWindow: State<ChatPaperWindow>,
    private val followTail: MutableState<Boolean>
) : suspend () -> Unit {
    override suspend fun invoke() {
        // Pinned only while the list sits at its end and the paper window is attached.
        snapshotFlow {
            val pinned = ChatPaperScrollPolicy.isPinnedToLatest(
                listState.canScrollForward,
                listState.layoutInfo.totalItemsCount
            ) && !currentPaperWindow.value.detached
            // Scroll ownership comes first and the pinned flag second, the order
            // FollowTailCollector destructures them in. snapshotFlow emits only when this pair
            // differs from the last one.
            scrollOwnership.value to pinned
        }.collect(FollowTailCollector(followTail))
    }
}
