/*
 * Maps an online flag and a bound flag, either possibly unknown, to one of four status strings,
 * with online taking priority over binding.
 */
package com.belmevo.app.ui.onboarding

object AgentSetupStatus {
    const val CONNECTED = "connected"
    const val OFFLINE = "offline"
    const val NOT_CONNECTED = "notConnected"
    const val UNKNOWN = "unknown"

    /** online=null resolves to unknown regardless of the binding. */
    fun resolve(online: Boolean?, bound: Boolean?): String = when {
        online == null -> UNKNOWN
        online -> CONNECTED
        // Offline with an unknown binding is also unknown.
        bound == null -> UNKNOWN
        bound -> OFFLINE
        else -> NOT_CONNECTED
    }
}
