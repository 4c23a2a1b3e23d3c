/*
 * Maps a list index to the content type of the item at that index; an index outside items throws.
 */
package com.belmevo.app.ui.chat

class ItemContentTypeLookup(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
