package com.belmevo.app.ui.cc

// Default content type: every item gets none.
internal object AgentFolderBrowserNullKey : Function1<Any?, Void?> {
    /**
     * Null for every item leaves keys to the list's position-based default.
     */
    override fun invoke(it: Any?): Void? {
        return null
    }
}
