/*
 * Jumps to the last item, then sets follow-tail from whether forward scrolling remains.
 */
package com.belmevo.app.ui.grok

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

internal suspend fun scrollToTail(
  listState: LazyListState,
  followTailState: MutableState<Boolean>,
) {
  // Zero items gives -1, which is raised to 0.
  val lastIndex = (listState.layoutInfo.totalItemsCount - 1).coerceAtLeast(0)
  // The maximal offset pushes scrolling to the end of the content.
  listState.scrollToItem(lastIndex, Int.MAX_VALUE)
  followTailState.value = !listState.canScrollForward
}
