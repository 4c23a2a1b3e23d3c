/*
 * Adapts a per-item content-type function to an index-based lookup over the given list.
 */
package com.belmevo.app.ui.codex

private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
