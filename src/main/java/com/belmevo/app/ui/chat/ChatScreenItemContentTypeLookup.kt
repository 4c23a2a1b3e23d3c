/*
 * Maps a lazy-list index to a content type by applying contentType to that item.
 */
package com.belmevo.app.ui.chat

private class ChatScreenItemContentTypeLookup(
    private val contentType: (RenderItem) -> Any?,
    private val items: List<RenderItem>
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
