/*
 * Shows a jump-to-latest button in the bottom-end corner of a full-size box, visible while the
 * list can still scroll forward or beyondPaper is true. A tap calls onJump, then scrolls the list
 * to its end unless replacePaper returns true.
 */
package com.belmevo.app.ui.chat

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
fun PaperJumpButton(
    list: LazyListState,
    onJump: () -> Unit,
    onArrived: () -> Unit,
    beyondPaper: Boolean = false,
    replacePaper: () -> Boolean = { false },
) {
    val scope = rememberCoroutineScope()
    Box(Modifier.fillMaxSize()) {
        // The click lambda is remembered against the list state, callbacks and scope, so it is
        // rebuilt only when one of them changes.
        ScrollToLatestButton(
            visible = list.canScrollForward || beyondPaper,
            onClick = remember(list, onJump, onArrived, replacePaper, scope) {
                {
                    onJump()
                    // replacePaper runs after onJump; returning true skips both the scroll and
                    // onArrived.
                    if (!replacePaper()) {
                        // Snap to the very end of the last item; report arrival only
                        // once nothing is left to scroll below.
                        scope.launch {
                            val tail = list.layoutInfo.totalItemsCount - 1
                            // An empty list gives tail -1 and skips the scroll; Int.MAX_VALUE as
                            // the offset lets a tall last item show its bottom edge.
                            if (tail >= 0) list.scrollToItem(tail, Int.MAX_VALUE)
                            if (!list.canScrollForward) onArrived()
                        }
                    }
                }
            },
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(start = 14.dp, top = 14.dp, end = 14.dp, bottom = 14.dp + paperComposerCover()),
        )
    }
}
