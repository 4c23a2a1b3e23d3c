package com.belmevo.app.ui.cc

/**
 * The initial paper is prepared only when no cached paper was restored, none is
 * presented yet, and [sessionId] is not the blank-paper identity "new".
 */
internal object CCReturnPolicy {
    fun prepareInitial(
        restoredCachedPaper: Boolean,
        paperPresented: Boolean,
        sessionId: String,
    ): Boolean = !restoredCachedPaper && !paperPresented && sessionId != "new"
}
