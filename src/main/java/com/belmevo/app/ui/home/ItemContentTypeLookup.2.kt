package com.belmevo.app.ui.home

/**
 * Turns a list index into that item's content type; out-of-range indexes throw.
 */
private class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
