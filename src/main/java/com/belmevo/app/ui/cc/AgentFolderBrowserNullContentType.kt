package com.belmevo.app.ui.cc

// Default content type: every item gets none.
internal object AgentFolderBrowserNullContentType : Function1<Any?, Void?> {
    /**
     * Null puts every item in one content type for composition reuse.
     */
    override fun invoke(it: Any?): Void? {
        return null
    }
}
