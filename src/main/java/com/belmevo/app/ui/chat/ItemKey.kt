package com.belmevo.app.ui.chat

/** Maps a list index to the key of the session at that index. */
internal class ItemKey(private val key: (ChatGatewaySession) -> Any, private val items: List<ChatGatewaySession>) : (Int) -> Any {
    /**
     * Compose requires keys unique across items; duplicates throw.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
