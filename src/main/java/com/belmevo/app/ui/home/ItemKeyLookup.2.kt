package com.belmevo.app.ui.home

/**
 * Turns a list index into the key of the item at that index.
 */
private class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
