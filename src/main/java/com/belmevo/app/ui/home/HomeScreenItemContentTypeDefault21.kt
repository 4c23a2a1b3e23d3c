package com.belmevo.app.ui.home

// Default content type: every item gets the same (null) type.
internal object HomeScreenItemContentTypeDefault21 : (Any) -> Any? {
    /**
     * Null for every id, so all rows share one content type.
     */
    override fun invoke(id: Any): Any? = null
}
