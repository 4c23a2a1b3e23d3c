package com.belmevo.app.ui.remote.files

/** Default item key: returns null for every item. */
private object NullItemKey : (Any?) -> Any? {
    /**
     * Every item gets the same null, so keys never distinguish items.
     */
    override fun invoke(item: Any?): Any? = null
}
