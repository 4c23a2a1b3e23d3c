/*
 * Maps a lazy-list index to the key of the item at that index.
 */
package com.belmevo.app.ui.chat

private class ChatScreenItemKeyLookup(
    private val key: (RenderItem) -> Any,
    private val items: List<RenderItem>
) : (Int) -> Any {
    override fun invoke(p1: Int): Any = key(items[p1])
}
