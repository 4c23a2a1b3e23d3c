package com.belmevo.app.ui.cursor

/**
 * Run-cancel is offered only for threads not hosted by the desktop app.
 */
object CursorCancelCapabilityPolicy {
    /**
     * Desktop-hosted threads never offer cancel, and all other threads always do.
     */
    fun supportsCancel(isDesktopAppThread: Boolean): Boolean = !isDesktopAppThread
}
