package com.belmevo.app.ui.cc

// Maps a list index to the content type of the item at that index.
internal class AgentFolderBrowserContentTypeItems(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * A null from contentType is passed through unchanged, meaning no specific type.
     */
    override fun invoke(index: Int): Any? {
        return this.contentType.invoke(items[index])
    }
}
