/*
 * Turns a list index into the key of the item there.
 */
package com.belmevo.app.ui.home

internal class ItemsKeyLookup<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(items[index])
}
