/*
 * Holds a peer's clipboard settings and size limits, defaulting to RemoteClipboardPolicy, and
 * checks whether a typed payload fits them.
 */
package com.belmevo.app.ui.remote

data class RemoteClipboardHello(
    val enabled: Boolean,
    val version: Int = RemoteClipboardPolicy.PROTOCOL_VERSION,
    val maxTextBytes: Int = RemoteClipboardPolicy.MAX_TEXT_BYTES,
    val maxImageBytes: Int = RemoteClipboardPolicy.MAX_IMAGE_BYTES,
) {
    fun accepts(uniformType: String, byteCount: Long): Boolean {
        val limit = when (uniformType) {
            RemoteClipboardPolicy.TEXT_TYPE -> maxTextBytes
            RemoteClipboardPolicy.PNG_TYPE -> maxImageBytes
            else -> return false
        }
        // A size exactly at the limit is accepted.
        return byteCount <= limit
    }
}
