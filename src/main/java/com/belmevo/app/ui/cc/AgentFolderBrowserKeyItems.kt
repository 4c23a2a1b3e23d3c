package com.belmevo.app.ui.cc

// Maps a list index to the key of the item at that index.
internal class AgentFolderBrowserKeyItems(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    /**
     * An index outside items throws before key is ever called.
     */
    override fun invoke(index: Int): Any {
        return this.key.invoke(items[index])
    }
}
