package com.belmevo.app.ui.cc

// Maps a list index to the content type of the item at that index.
internal class AgentFolderBrowserContentTypeItemsAlt(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * An index outside items throws before contentType is ever called.
     */
    override fun invoke(index: Int): Any? {
        return this.contentType.invoke(items[index])
    }
}
