package com.belmevo.app.ui.cursor

/** Default content type: every item reports null. */
private object NullContentType : (Any?) -> Nothing? {
    /**
     * Every item shares one null content type.
     */
    override fun invoke(p1: Any?) = null
}
