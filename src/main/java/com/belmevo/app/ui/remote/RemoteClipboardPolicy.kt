/*
 * Fixed limits and identifiers for clipboard sharing, with a size lookup by uniform type and chunk
 * counting.
 */
package com.belmevo.app.ui.remote

object RemoteClipboardPolicy {
    const val SCOPE = "clipboard"
    const val CHANNEL_LABEL = "clipboard"
    const val PROTOCOL_VERSION = 1
    const val MAX_TEXT_BYTES = 1024 * 1024
    const val MAX_IMAGE_BYTES = 4 * 1024 * 1024
    const val MAX_FRAME_BYTES = 32 * 1024
    const val CHUNK_BYTES = 16 * 1024
    const val RESULT_TIMEOUT_MILLIS = 20_000L
    const val TEXT_TYPE = "public.utf8-plain-text"
    const val PNG_TYPE = "public.png"

    /**
     * Returns null for any type other than plain text and PNG.
     */
    fun limit(uniformType: String): Int? = when (uniformType) {
        TEXT_TYPE -> MAX_TEXT_BYTES
        PNG_TYPE -> MAX_IMAGE_BYTES
        else -> null
    }

    /**
     * Ceiling division: 16 * 1024 + 1 bytes gives 2 chunks, and zero bytes gives 0.
     */
    fun chunkCount(byteCount: Int): Int =
        (byteCount + CHUNK_BYTES - 1) / CHUNK_BYTES
}
