/*
 * Picks which remote input kinds get redundant copies, supplies their send offsets, and recognizes
 * the small inputRedundancy announcement message.
 */
package com.belmevo.app.ui.remote

object RemoteInputRedundancy {
    const val CAPABILITY = "input.redundant.v1"

    private const val ANNOUNCEMENT_MAXIMUM_BYTES = 256

    /// Send offsets for the redundant copies of a fast-path event.
    val FAST_COPY_DELAYS_MS: List<Long> = listOf(0L, 20L, 60L)

    /**
     * Only button, key and text events are fast-path; scroll and pointer movement are not.
     */
    fun isFastPathKind(kind: String): Boolean = when (kind) {
        "pointer.button", "keyboard.key", "keyboard.text" -> true
        else -> false
    }
    /**
     * Oversized input is refused before parsing. version must be a JSON number equal to 1, so 1
     * and 1.0 pass while the string "1" fails, and any parse error yields false.
     */
    fun isAnnouncement(bytes: ByteArray): Boolean {
        if (bytes.size > ANNOUNCEMENT_MAXIMUM_BYTES) return false

        return runCatching {
            val payload = RemoteWireJson.parse(bytes.toString(Charsets.UTF_8))
            val type = payload.get("type")
            val version = payload.get("version")

            type != null &&
                type.isJsonPrimitive &&
                type.asJsonPrimitive.isString &&
                type.asString == "inputRedundancy" &&
                version != null &&
                version.isJsonPrimitive &&
                version.asJsonPrimitive.isNumber &&
                version.asDouble == 1.0
        }.getOrDefault(false)
    }

}
