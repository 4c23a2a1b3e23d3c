/*
 * Maps a list index to the key that the key function gives for the item at that index.
 */
package com.belmevo.app.ui.chat

class ItemKeyLookup(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any = key(items[index])
}
