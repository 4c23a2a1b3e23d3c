/*
 * Turns a per-item key function into a lookup by index over the given item list.
 */
package com.belmevo.app.ui.grok

private class ItemKeyLookup(
  private val key: Function1<GrokPaintItem, Any?>,
  private val items: List<GrokPaintItem>,
) : Function1<Int, Any?> {
  override fun invoke(index: Int): Any? = key(items[index])
}
