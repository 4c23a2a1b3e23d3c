package com.belmevo.app.ui.chat

internal class ItemContentTypeLookup(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    /**
     * Maps an index to its item's content type; the index must be in range.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
