/*
 * Turns a per-item content-type function into a lookup by index over a fixed item list.
 */
package com.belmevo.app.ui.grok

private class ItemContentTypeLookup(
  private val contentType: Function1<GrokPaintItem, Any?>,
  private val items: List<GrokPaintItem>,
) : Function1<Int, Any?> {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
