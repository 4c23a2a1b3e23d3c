/*
 * Scrolls the list to the block named by a pending locate request, provided one is set and the
 * nonce is nonzero. It turns off tail following, commits history navigation and waits two frames
 * before scrolling.
 */
package com.belmevo.app.ui.cc

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.withFrameNanos
import com.belmevo.app.ui.chat.PaperHistoryLoader
import com.belmevo.app.ui.chat.locateScrollToItem

// CCSessionBody 中定位到目标块的 LaunchedEffect。
// 各 State 句柄为恒定引用，按函数参数显式传入即可。
internal suspend fun ccSessionBodyContentLocateTarget(
    listState: LazyListState,
    showOlderSlot: Boolean,
    locateTarget: MutableState<String?>,
    locateNonce: MutableState<Int>,
    followTail: MutableState<Boolean>,
    blocks: State<List<CCBlock>>,
    historyController: MutableState<PaperHistoryLoader?>,
) {
    val target = locateTarget.value ?: return
    if (locateNonce.value == 0) return // 无待执行的定位请求
    // 进入定位流程即不再 follow tail。
    followTail.value = false
    val contentIdx = blocks.value.indexOfFirst { it.id == target }
    // The target is not among the loaded blocks, so nothing scrolls, but tail following has
    // already been turned off.
    if (contentIdx < 0) return
    historyController.value?.commitNavigation()
    // 等两帧渲染测量完成后再定位。
    withFrameNanos { }
    withFrameNanos { }
    // Adds one when a leading older-items slot is shown; for example, content index 3 becomes list
    // index 4.
    val listIdx = contentIdx + (if (showOlderSlot) 1 else 0)
    listState.locateScrollToItem(listIdx)
}
