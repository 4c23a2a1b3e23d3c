package com.belmevo.app.ui.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.Snapshot

/**
 * Tracks the viewport anchor item across changes to [rows] and restores the scroll offset
 * after layout so prepends do not jump the reading position.
 */
@Composable
internal fun <T> PaperPrependAnchorEffect(
  list: LazyListState,
  rows: List<T>,
  key: (T) -> String,
  leadingItems: Int,
  enabled: Boolean,
  scope: Any?,
) {
  // A new list or scope starts a fresh anchor.
  val paperPrependAnchor = remember(list, scope) { PaperPrependAnchor<String>() }
  SideEffect {
    val visibleAnchorKey = rows.firstOrNull()?.let(key)
    val anchorRestore =
      paperPrependAnchor.restore(
        visibleAnchorKey = visibleAnchorKey,
        currentRowKeys = { rows.map(key) },
        visibleItemOffsets = {
          Snapshot.withoutReadObservation {
            list.layoutInfo.visibleItemsInfo.map { it.key to it.offset }
          }
        },
      )
    // Restore still runs while disabled, which keeps anchor tracking current.
    if (anchorRestore != null && enabled) {
      // Restore yields an index into rows; the lazy list puts leadingItems before them, so the
      // scroll target shifts by that count.
      list.requestScrollToItem(anchorRestore.first + leadingItems, anchorRestore.second)
    }
  }
}
