package com.belmevo.app.ui.grok

// Default content type for lazy list items: none.
object DefaultItemKey : (Any?) -> Any? {
    /**
     * Null for every item, so no item gets a key or type.
     */
    override fun invoke(item: Any?) = null
}
