/*
 * Turns an item-based content-type function into one that takes an index into the given list.
 */
package com.belmevo.app.ui.cc

internal class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
