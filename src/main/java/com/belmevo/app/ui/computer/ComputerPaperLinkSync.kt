/*
 * Keeps a link-task follower in step with which link rows are visible in a lazy list. snapshotFlow
 * emits only when the id set changes, and its collection never completes on its own, so run
 * returns only through cancellation or failure. For example, visible keys "link-7", "msg-3" and a
 * non-string key give the set {"7"}.
 */
package com.belmevo.app.ui.computer

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow

internal class ComputerPaperLinkSync(
    private val follower: ComputerLinkTaskFollower,
    private val listState: LazyListState,
    private val seeds: State<Map<String, LinkTaskView>>,
) {
    suspend fun run() {
        try {
            // Link rows are keyed "link-<id>"; follow only the visible ones.
            snapshotFlow { listState.layoutInfo.visibleItemsInfo.mapNotNull { info ->
                (info.key as? String)?.takeIf { key -> key.startsWith("link-") }
                    ?.removePrefix("link-")
            }.toSet() }.collect { linkIds ->
                follower.setVisible(linkIds, seeds.value)
            }
        } finally {
            // This runs on cancellation too, so the follower is told to stop everything whenever
            // collection ends.
            follower.stopAll()
        }
    }
}
