/*
 * Turns a list index into a key computed from both the index and the item.
 */
package com.belmevo.app.ui.home

internal class IndexedItemsKeyLookup<T>(
    private val key: (index: Int, T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(index, items[index])
}
