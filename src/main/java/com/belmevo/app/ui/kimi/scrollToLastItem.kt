/*
 * Animates the list to its last item, clamping to index 0 when the list is empty.
 */
package com.belmevo.app.ui.kimi

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollToLastItem(state: LazyListState) {
  val last = (state.layoutInfo.totalItemsCount - 1).coerceAtLeast(0)
                  state.animateScrollToItem(last)
}
