/*
 * Recognizes PNG, JPEG, GIF and WebP from their leading bytes and rebuilds PNG data keeping only
 * chunks in a fixed set. previewBytes tries that rebuild and falls back to the unchanged input
 * whenever the data is not a well-formed PNG with image data and an end chunk.
 */
package com.belmevo.app.ui.codex

import java.io.ByteArrayOutputStream

internal object AgentFileImageBytes {
    fun previewBytes(raw: ByteArray): ByteArray =
        stripPngAncillaryChunks(raw) ?: raw

    fun sniffMime(raw: ByteArray): String? = when {
        raw.size >= 8 && startsWith(raw, pngSignature) -> "image/png"
        raw.size >= 3 && raw[0] == 0xFF.toByte() && raw[1] == 0xD8.toByte() && raw[2] == 0xFF.toByte() -> "image/jpeg"
        raw.size >= 6 && String(raw, 0, 6, Charsets.US_ASCII).let { it == "GIF87a" || it == "GIF89a" } -> "image/gif"
        // WebP is recognized as a RIFF container whose form type at byte offset 8 is WEBP.
        raw.size >= 12 && raw[0] == 'R'.code.toByte() && raw[1] == 'I'.code.toByte() &&
            raw[2] == 'F'.code.toByte() && raw[3] == 'F'.code.toByte() &&
            raw[8] == 'W'.code.toByte() && raw[9] == 'E'.code.toByte() &&
            raw[10] == 'B'.code.toByte() && raw[11] == 'P'.code.toByte() -> "image/webp"
        else -> null
    }

    /**
     * Returns null for short or non-PNG input, a malformed or overlong chunk length, a missing
     * IDAT, or data that runs out before IEND.
     */
    fun stripPngAncillaryChunks(raw: ByteArray): ByteArray? {
        if (raw.size < 24 || !startsWith(raw, pngSignature)) return null
        val output = ByteArrayOutputStream(raw.size)
        output.write(raw, 0, 8)
        var offset = 8
        var imageData = false
        var complete = false
        // Every chunk is a 4-byte length, a 4-byte type, its data and a 4-byte CRC, so fewer than
        // 12 remaining bytes cannot start another chunk.
        while (offset + 12 <= raw.size) {
            val length = pngLength(raw, offset)
            if (length < 0) return null
            val start = offset + 8
            // The check rejects a length whose data and CRC would run past the array. For example,
            // at offset 8 in a 100-byte array, length may be at most 100 − 16 − 4 = 80.
            if (length > raw.size - start - 4) return null
            val end = start + length
            val type = String(raw, offset + 4, 4, Charsets.US_ASCII)
            // Kept chunks are copied whole, from length through CRC, so each keeps its original
            // checksum.
            if (type in keptPngChunks) output.write(raw, offset, end + 4 - offset)
            imageData = imageData || type == "IDAT"
            if (type == "IEND") {
                complete = true
                break
            }
            offset = end + 4
        }
        return if (imageData && complete) output.toByteArray() else null
    }

    private fun pngLength(raw: ByteArray, offset: Int): Int {
        val value = ((raw[offset].toLong() and 0xFF) shl 24) or
            ((raw[offset + 1].toLong() and 0xFF) shl 16) or
            ((raw[offset + 2].toLong() and 0xFF) shl 8) or
            (raw[offset + 3].toLong() and 0xFF)
        // The big-endian value is built in a Long, and lengths above Int.MAX_VALUE return -1,
        // which the caller treats as malformed.
        return if (value in 0..Int.MAX_VALUE.toLong()) value.toInt() else -1
    }

    private fun startsWith(raw: ByteArray, prefix: ByteArray): Boolean =
        raw.size >= prefix.size && prefix.indices.all { raw[it] == prefix[it] }

    private val pngSignature = byteArrayOf(
        0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(),
        0x0D, 0x0A, 0x1A, 0x0A,
    )
    private val keptPngChunks = setOf(
        "IHDR", "PLTE", "IDAT", "IEND", "tRNS", "gAMA", "cHRM", "sRGB",
        "pHYs", "bKGD", "sBIT", "iCCP",
    )
}
