/*
 * Pointer handler that reacts to each tap by cancelling any running cloud prompt locate, turning
 * tail-following on and asking the view model to re-anchor the paper to the latest entry. If the
 * view model does not re-anchor, the handler scrolls the list to its last item itself, using the
 * given coroutine scope.
 */
package com.belmevo.app.ui.chat

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class TapToLocateHandler(
    private val cloudPromptLocate: QuanemexCloudPromptLocateController,
    private val viewModel: ChatViewModel,
    private val scope: CoroutineScope,
    private val followTail: MutableState<Boolean>,
    private val listState: LazyListState
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(
            onTap = { _ ->
                cloudPromptLocate.cancel()
                followTail.value = true
                // Scroll the list ourselves only when the view model did not re-anchor the paper.
                if (!viewModel.reanchorPaperToLatest()) {
                    // A coroutine is launched because onTap is not a suspend context and
                    // scrollToItem suspends. With zero items the target index clamps to 0.
                    scope.launch {
                        listState.scrollToItem(
                            listState.layoutInfo.totalItemsCount.coerceAtLeast(1) - 1,
                            Int.MAX_VALUE
                        )
                    }
                }
            }
        )
    }
}
