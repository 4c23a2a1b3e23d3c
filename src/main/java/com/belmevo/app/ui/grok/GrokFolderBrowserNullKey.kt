package com.belmevo.app.ui.grok

/** Content type for the folder list rows: always none. */
internal object GrokFolderBrowserNullKey : (Any?) -> Nothing? {
    /**
     * Gives null for every item, so all rows share one content type.
     */
    override fun invoke(any: Any?): Nothing? = null
}
