package com.belmevo.app.ui.cc

/** How a send is delivered. */
sealed class CCMessageDispatch {
    /**
     * Data objects, so each variant is one stateless instance that compares by type.
     */
    data object TtyInject : CCMessageDispatch()
    data object SessionInject : CCMessageDispatch()
}
