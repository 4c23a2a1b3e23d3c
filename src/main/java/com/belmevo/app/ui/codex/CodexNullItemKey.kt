package com.belmevo.app.ui.codex

// Default lazy list content type: every item maps to null.
internal object CodexNullItemKey : (Any?) -> Nothing? {
    /**
     * The argument is ignored, so every item gets the same null result.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
