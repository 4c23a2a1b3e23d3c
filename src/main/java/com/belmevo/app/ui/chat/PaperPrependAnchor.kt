/*
 * Keeps the reading position when rows are inserted at the head of a lazy list. After each
 * successful composition, the effect calls restore, which keeps the previous first row id and the
 * first 16 ids between calls. When the first id changes, restore finds the old head in the new
 * list. It then picks the first item from the previous visible layout at or after that anchor and
 * returns the item's new index and how far its top sat above the viewport. The effect adds
 * leadingItems to that index and requests the scroll.
 */
package com.belmevo.app.ui.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.Snapshot
import kotlin.math.max

/**
 * prepend 型加载的视口锚定：列表头部新增条目后，找回上一帧的锚点条目，
 * 给出应滚动到的索引和偏移，使原先可见的内容留在视口里。
 */
internal class PaperPrependAnchor {
    private var firstId: String? = null
    private var leadingIds: List<String> = emptyList()

    fun restore(
        firstRowId: String?,
        rowIds: () -> List<String>,
        previousLayout: () -> List<Pair<Any?, Int>>,
    ): Pair<Int /* targetIndex */, Int /* visualOffsetPx */>? {
        val previousFirst = firstId
        // An unchanged first id means nothing was prepended, so the stored state is kept as is.
        if (firstRowId == previousFirst) return null
        val previousLeading = leadingIds
        firstId = firstRowId
        if (firstRowId == null) { leadingIds = emptyList(); return null }
        val newIds = rowIds()

        // 留给下次比对用的头指纹：新列表的前 [LEADING] 条。
        leadingIds = newIds.take(LEADING)

        previousFirst ?: return null
        // 锚候选：先是旧首条，再是旧的前 [LEADING] 条；取第一个仍在新列表里的。
        var target: Int? = null
        for (id in buildList { add(previousFirst); addAll(previousLeading) }) {
            val index = newIds.indexOf(id)
            if (index >= 0) { target = index; break }
        }
        // Index 0 means no rows were inserted ahead of the anchor, so no adjustment is needed.
        if (target == null || target <= 0) return null
        // 在上一帧布局里找第一个落在锚点及其之后的条目，沿用它的可见偏移。
        for ((key, top) in previousLayout()) {
            val index = (key as? String)?.let { newIds.indexOf(it) } ?: -1
            // Only tops above the viewport are negative: a top of -40 gives 40, and a top of 120
            // gives 0.
            if (index >= target) return index to max(0, -top)
        }
        return null
    }

    private companion object {

        // 参与比对的头部条目数。
        const val LEADING = 16
    }
}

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
  // Stored ids reset whenever the list state or scope changes.
  val paperPrependAnchor = remember(list, scope) { PaperPrependAnchor() }
  SideEffect {
    val visibleAnchorKey = rows.firstOrNull()?.let(key)
    val anchorRestore =
      paperPrependAnchor.restore(
        firstRowId = visibleAnchorKey,
        rowIds = { rows.map(key) },
        previousLayout = {
          Snapshot.withoutReadObservation {
            list.layoutInfo.visibleItemsInfo.map { it.key to it.offset }
          }
        },
      )
    // restore runs even when disabled, so its stored ids stay current; only the scroll request is
    // gated.
    if (anchorRestore != null && enabled) {
      list.requestScrollToItem(anchorRestore.first + leadingItems, anchorRestore.second)
    }
  }
}
