package com.belmevo.app.ui.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.TextLayoutResult

/**
 * The chat scroll owner. Its only job is keeping the text the reader is looking at
 * in place while the layout of that text changes.
 *
 * When a registered text node is about to take a new layout (different density,
 * font scale, width or font size) and the list is not following the bottom, it
 * captures an [Anchor] from the old layout before the new one is applied.
 */
internal class ReadingRegistry(val list: LazyListState) {
  class Ink(val text: String) {
    var layout: TextLayoutResult? = null
    var top: Float? = null
    var density: Float? = null
    var fontScale: Float? = null
  }

  data class Anchor(val ink: Ink, val character: Int, val y: Float, val index: Int)

  /// The reading position captured before a layout change: the text node, the first
  /// character of the line being read, its offset from [top], and the list item index.
  var anchor: Anchor? = null

  /// Offset added to list coordinates to compare them with the registered nodes' tops.
  var top = 0f

  val ink = mutableSetOf<Ink>()

  var following = true

  /// Bumped each time a new anchor is captured.
  var revision by mutableIntStateOf(0)

  fun beforeLayout(node: Ink, next: TextLayoutResult) {
    val previous = node.layout
    // A node's first layout never counts as a change, because it has no old layout or top yet.
    val changed =
      previous != null &&
        node.top != null &&
        (node.density != next.layoutInput.density.density ||
          node.fontScale != next.layoutInput.density.fontScale ||
          previous.size.width != next.size.width ||
          previous.layoutInput.style.fontSize != next.layoutInput.style.fontSize)
    // An existing anchor is kept, so several layout changes in a row all anchor to the position
    // from before the first one.
    if (!following && anchor == null && changed) {
      val layoutInfo = list.layoutInfo
      val firstVisibleItem = layoutInfo.visibleItemsInfo.firstOrNull()
      if (firstVisibleItem != null) {
        // The reading line: 35% of the way down the viewport.
        val probe =
          top +
            layoutInfo.viewportStartOffset +
            (layoutInfo.viewportEndOffset - layoutInfo.viewportStartOffset) * 0.35f
        val ready = ink
          .filter { item ->
            val itemTop = item.top
            val itemLayout = item.layout
            itemTop != null &&
              itemLayout != null &&
              itemTop + itemLayout.size.height > probe &&
              itemTop < top + layoutInfo.viewportEndOffset
          }
          .minByOrNull { item -> maxOf(item.top!! - probe, 0f) }
        if (ready != null) {
          val itemLayout = ready.layout!!
          val itemTop = ready.top!!
          val line =
            itemLayout.getLineForVerticalPosition(maxOf(probe - itemTop, 0f))
          // This is the last visible item whose top is at or above the anchored line. If there is
          // none, the first visible item is used.
          val mountedIndex =
            layoutInfo.visibleItemsInfo
              .lastOrNull { item ->
                top + item.offset <= itemTop + itemLayout.getLineTop(line)
              }
              ?.index ?: firstVisibleItem.index
          val character = itemLayout.getLineStart(line)
          val y =
            itemTop +
              itemLayout.getLineTop(line) -
              top
          anchor =
            Anchor(
              ready,
              character,
              y,
              mountedIndex,
            )
          revision++
        }
      }
    }
    // The new layout is stored only after the capture, so the anchor is measured in the layout the
    // reader was seeing. The node's top is not updated here.
    node.layout = next
    node.density = next.layoutInput.density.density
    node.fontScale = next.layoutInput.density.fontScale
  }
}
