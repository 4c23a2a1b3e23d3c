/*
 * Holds one pending request id; begin overwrites it, and finish clears it only when the id
 * matches.
 */
package com.belmevo.app.websocket

class SessionListRequestGate {
    var pendingId: String? = null
        private set

    fun begin(id: String) {
        pendingId = id
    }

    /**
     * A null id passes only while no request is pending.
     */
    fun accepts(id: String?): Boolean = if (id != null) id == pendingId else pendingId == null

    fun finish(id: String): Boolean {
        if (pendingId != id) return false
        pendingId = null
        return true
    }
}
