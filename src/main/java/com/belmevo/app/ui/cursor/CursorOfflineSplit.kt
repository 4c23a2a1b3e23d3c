/*
 * Picks a status code for an unsent message, checking server reachability before the Mac's.
 */
package com.belmevo.app.ui.cursor

object CursorOfflineSplit {
    fun precheckCode(serverReached: Boolean, macReached: Boolean): String {
        if (!serverReached) return "cursor_waiting_for_network"
        if (!macReached) return "cursor_mac_offline"
        return "cursor_not_sent"
    }
}
