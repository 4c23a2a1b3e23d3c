/*
 * Holds a Pi session's id and two epochs, parses them from JSON, and derives the address that
 * messages for the session are delivered to.
 */
package com.belmevo.app.ui.pi

import org.json.JSONObject

data class PiSessionRef(
    val sessionId: String,
    val ownerEpoch: String,
    val sessionEpoch: String
) {
    /** Delivery address for this Pi session. */
    val deliveryTarget: String
        get() = deliveryTarget(sessionId, sessionEpoch)

    companion object {
        // Returns null for a null object, or when any of the three fields is missing or blank.
        fun parse(value: JSONObject?): PiSessionRef? {
            val sessionId = value?.optString("sessionId").orEmpty()
            val ownerEpoch = value?.optString("ownerEpoch").orEmpty()
            val sessionEpoch = value?.optString("sessionEpoch").orEmpty()
            return if (sessionId.isNotBlank() && ownerEpoch.isNotBlank() && sessionEpoch.isNotBlank()) {
                PiSessionRef(sessionId, ownerEpoch, sessionEpoch)
            } else null
        }

        // Only epochs starting with tui: get a namespaced address, built from the text between the
        // first and second colons; for example, epoch tui:abc:1 with id s1 gives pi-tui:abc:s1,
        // and any other epoch returns the plain sessionId.
        fun deliveryTarget(sessionId: String, sessionEpoch: String): String {
            if (!sessionEpoch.startsWith("tui:")) return sessionId
            val namespace = sessionEpoch.split(":").getOrNull(1).orEmpty()
            return "pi-tui:$namespace:$sessionId"
        }
    }
}
