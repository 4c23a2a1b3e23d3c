/*
 * Reassembles a wallpaper image sent as one to six JSON frames, each carrying a version, chunk
 * index, chunk count and Base64 bytes. Chunk 0 resets the buffer, and later chunks must follow in
 * order with the same version and count. receive returns the version and the full bytes on the
 * last chunk, and null for every partial, rejected or malformed frame.
 */
package com.belmevo.app.ui.remote

import android.util.Base64
import java.io.ByteArrayOutputStream
import org.json.JSONObject

class WallpaperReceiver {
    companion object {
        const val LABEL = "wallpaper-v1"

        fun validVersion(value: String) = value.matches(versionPattern)

        private val versionPattern = Regex("[a-f0-9]{64}")
    }

    private val jpeg = ByteArrayOutputStream()
    private var version = ""
    private var next = 0
    private var total = 0

    fun receive(frame: ByteArray): Pair<String, ByteArray>? {
        if (frame.size > 24_000) return null
        // JSON and Base64 errors are caught here and turn into null.
        return runCatching {
            val value = JSONObject(frame.decodeToString())
            val nextVersion = value.getString("version")
            val index = value.getInt("index")
            val count = value.getInt("total")
            val encoded = value.getString("bytes")
            if (!validVersion(nextVersion) || count !in 1..6) return null
            if (index !in 0 until count || encoded.length > 21_848) return null
            if (index == 0) {
                version = nextVersion
                next = 0
                total = count
                jpeg.reset()
            }
            // A mismatched or out-of-order frame returns null without clearing the buffer, so the
            // correct next chunk can still continue it.
            if (version != nextVersion || next != index || total != count) return null
            val bytes = Base64.decode(encoded, Base64.DEFAULT)
            // The 96,000-byte cap binds before the chunk limit: six full chunks would be 98,304
            // bytes, so after five full chunks the sixth may hold at most 14,080.
            if (bytes.size !in 1..16_384 || jpeg.size() + bytes.size > 96_000) return null
            // Every chunk except the last must be full-sized.
            if (index + 1 < total && bytes.size != 16_384) return null
            jpeg.write(bytes)
            next += 1
            if (next != total) null else nextVersion to jpeg.toByteArray()
        }.getOrNull()
    }
}
