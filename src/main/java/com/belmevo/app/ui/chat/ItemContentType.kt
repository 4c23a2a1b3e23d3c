package com.belmevo.app.ui.chat

/** Maps a list index to the content type of the session at that index. */
internal class ItemContentType(private val contentType: (ChatGatewaySession) -> Any?, private val items: List<ChatGatewaySession>) : (Int) -> Any? {
    /**
     * items must be the same list the lazy list indexes.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
