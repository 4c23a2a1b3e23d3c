package com.belmevo.app.ui.remote

import com.google.gson.JsonObject

/**
 * Requested privacy rows: screen cover, mute and lock when the session ends.
 */
data class RemotePrivacySettings(
    val screen: Boolean,
    val mute: Boolean,
    val lockOnEnd: Boolean,
) {
    /**
     * Keys are in fixed alphabetical order, and Booleans interpolate as bare true/false. The
     * longest output is 47 bytes, well under the decode cap.
     */
    fun encodedText(): String = """{"lockOnEnd":$lockOnEnd,"mute":$mute,"screen":$screen}"""

    companion object {
        val OFF = RemotePrivacySettings(screen = false, mute = false, lockOnEnd = false)

        /**
         * Parses an encoded settings payload; returns null when it is empty, oversized or malformed.
         */
        fun decode(text: String?): RemotePrivacySettings? {
            // The byte cap is checked before parsing, so oversized input is never parsed.
            if (text.isNullOrEmpty() || RemoteWireJson.bytes(text) > MAXIMUM_ENCODED_BYTES) return null
            // A parse failure or missing field yields null instead of throwing.
            return runCatching { from(RemoteWireJson.parse(text)) }.getOrNull()
        }

        /** Reads the three boolean rows from a parsed settings object. */
        internal fun from(value: JsonObject): RemotePrivacySettings {
            return RemotePrivacySettings(
                screen = RemoteWireJson.boolean(value, "screen"),
                mute = RemoteWireJson.boolean(value, "mute"),
                lockOnEnd = RemoteWireJson.boolean(value, "lockOnEnd"),
            )
        }

        const val MAXIMUM_ENCODED_BYTES = 256
    }
}
