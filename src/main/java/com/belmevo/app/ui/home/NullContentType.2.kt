package com.belmevo.app.ui.home

/**
 * Every item gets the same null content type, so rows share one type.
 */
private object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
