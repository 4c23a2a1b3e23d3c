/*
 * Builds the JSON requests for reading a file's metadata and then its content in 512 KiB pieces at
 * a byte offset, and checks each piece's reply. The chunk method tests a reply against the offset,
 * total size and fingerprint the caller supplies. It returns null on any mismatch, so only
 * correctly sized, decoded bytes reach the caller.
 */
package com.belmevo.app.ui.chat

import java.util.Base64

import org.json.JSONObject

/** Request and validation helpers for reading a file in fixed-size chunks. */
object ManagedAgentFileChunks {
    const val CHUNK_BYTES = 512 * 1024

    fun metadataRequest(path: String): JSONObject = JSONObject().put("path", path)

    fun chunkRequest(path: String, offset: Long, fingerprint: String): JSONObject =
        JSONObject().put("path", path).put("offset", offset).put("sourceFingerprint", fingerprint)

    fun outsideWorkspace(reply: JSONObject): Boolean = reply.optString("error") == "outside_workspace"

    /**
     * This is how many bytes the chunk at offset should hold: a full 524288, or the remainder at
     * the end. For example, size 600000 at offset 524288 gives 75712.
     */
    fun expectedLength(offset: Long, size: Long): Int =
        minOf(CHUNK_BYTES.toLong(), size - offset).toInt()

    fun chunk(reply: JSONObject, offset: Long, size: Long, fingerprint: String): ByteArray? {
        // Offsets outside [0, size) are rejected first, which also keeps expectedLength positive.
        if (offset < 0 || offset >= size) return null
        val expected = expectedLength(offset, size)
        if (reply.optString("sourceFingerprint") != fingerprint) return null
        if ((reply.opt("offset") as? Number)?.toLong() != offset) return null
        val encoded = reply.opt("contentBase64") as? String ?: return null
        // Reject base64 whose length does not match the expected chunk before decoding it.
        if (encoded.length != ((expected + 2) / 3) * 4) return null
        val bytes = runCatching { Base64.getDecoder().decode(encoded) }.getOrNull() ?: return null
        // A decoding failure and a decoded size other than expected both yield null.
        return bytes.takeIf { it.size == expected }
    }
}
