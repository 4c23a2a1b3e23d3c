package com.belmevo.app.ui.chat

/** Content type used when the list gives none: always null. */
internal object DefaultContentType : (Any?) -> Nothing? {
    /**
     * Every item gets the same null type, so all share one pool.
     */
    override fun invoke(item: Any?): Nothing? = null
}
