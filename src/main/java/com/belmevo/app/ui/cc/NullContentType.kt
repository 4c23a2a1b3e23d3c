package com.belmevo.app.ui.cc

// Default content type: every item maps to null.
internal object NullContentType : (Any?) -> Any? {
    /**
     * Every item gets the same null, so none is told apart by content type.
     */
    override fun invoke(item: Any?): Any? = null
}
