package com.belmevo.app.ui.cc

// Maps a list index to the key of the item at that index.
internal class AgentFolderBrowserKeyItemsAlt(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    /**
     * The item, not the index, is passed to key, so keys follow content.
     */
    override fun invoke(index: Int): Any {
        return this.key.invoke(items[index])
    }
}
