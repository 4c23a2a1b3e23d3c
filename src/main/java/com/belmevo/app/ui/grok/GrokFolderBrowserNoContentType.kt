package com.belmevo.app.ui.grok

/** Default content type for list items: none. */
object GrokFolderBrowserNoContentType : (Any?) -> Any? {
    /**
     * Returning null for every item gives them all the same content type.
     */
    override fun invoke(item: Any?) = null
}
