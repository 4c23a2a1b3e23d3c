/*
 * Maps a list index to its item's content type through the supplied contentType function.
 */
package com.belmevo.app.ui.kimi

private class ItemContentTypeLookup(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any?>,
) : (Int) -> Any? {
  /**
   * An index outside the items list throws instead of returning a content type.
   */
  override fun invoke(index: Int): Any? = contentType(items[index])
}
