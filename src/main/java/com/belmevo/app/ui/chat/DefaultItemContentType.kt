package com.belmevo.app.ui.chat

// Default content type for list items: none.
internal object DefaultItemContentType : (Any?) -> Any? {
    /**
     * Returns null for every item, whatever its type.
     */
    override fun invoke(item: Any?): Any? = null
}
