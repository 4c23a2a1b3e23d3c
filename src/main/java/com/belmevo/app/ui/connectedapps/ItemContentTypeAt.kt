/*
 * Adapts a per-item content type function to a lookup by index over the given list.
 */
package com.belmevo.app.ui.connectedapps

private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
