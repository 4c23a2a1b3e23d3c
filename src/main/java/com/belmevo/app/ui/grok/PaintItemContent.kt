/*
 * Adapts a row composable into lazy-list item content that renders the item at the requested
 * index.
 */
package com.belmevo.app.ui.grok

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class PaintItemContent(
  private val items: List<GrokPaintItem>,
  private val historyRow: @Composable (GrokPaintItem) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
  @Composable
  override fun invoke(scope: LazyItemScope, index: Int) {
    // An index outside items throws, and only the item reaches historyRow.
    val item = items[index]
    historyRow(item)
  }
}
