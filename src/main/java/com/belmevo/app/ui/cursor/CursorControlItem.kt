/*
 * Renders the control request at a list index, passing whether its id is in the confirming set and
 * a RespondAction remembered per viewModel and request.
 */
package com.belmevo.app.ui.cursor

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

/** 渲染单张控制请求卡片，并标出正在确认中的请求。 */
@Composable
internal fun LazyItemScope.CursorControlItem(
    index: Int,
    items: List<Any>,
    viewModel: CursorConnectionViewModel,
    confirmingIds: State<Set<String>>,
) {
    val request = items[index] as CursorControlRequest
    val confirmedId = request.id
    // Reading value here subscribes this item to confirming-set changes.
    val confirming = confirmingIds.value.contains(confirmedId)
    val controlAction = remember(viewModel, request) { RespondAction(viewModel, request) }
    CursorControlCard(request, confirming, controlAction)
}
