package com.belmevo.app.ui.cc

/** Gives every inbox item no content type. */
object CCHomeInboxNullKey : (Any?) -> Any? {
    /**
     * The item is ignored, so every row shares the same content type.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}
