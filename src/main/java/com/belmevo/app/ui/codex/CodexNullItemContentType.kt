package com.belmevo.app.ui.codex

// Default lazy list content type: every item maps to null.
internal object CodexNullItemContentType : (Any?) -> Nothing? {
    /**
     * Every item then shares one content type, whatever its contents.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
