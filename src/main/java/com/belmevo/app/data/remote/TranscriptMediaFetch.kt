/*
 * Downloads an encrypted transcript into memory. A URL that fails isTrustedMediaUrl throws, a
 * non-success HTTP code returns a Status outcome, and the streamed body returns as Success unless
 * it is empty or over the byte cap, which also throws.
 */
package com.belmevo.app.data.remote

import com.belmevo.app.data.media.MediaFetchOutcome
import okhttp3.Request
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okio.Buffer

/** Fetch an encrypted transcript blob directly from object storage (no Authorization). */
suspend fun QuanemexCloudAPI.fetchTranscriptMedia(url: String): MediaFetchOutcome<ByteArray> {
    val parsed = url.toHttpUrlOrNull()
    if (parsed == null || !QuanemexCloudAPI.isTrustedMediaUrl(parsed)) {
        throw IllegalStateException("untrusted media host")
    }
    val request = Request.Builder().url(parsed).get().build()
    encryptedMediaClient.newCall(request).execute().use { response ->
        if (!response.isSuccessful) {
            return MediaFetchOutcome.Status(response.code)
        }
        val body = response.body ?: throw IllegalStateException("encrypted media response is empty")
        // contentLength is -1 when unknown, so this check passes and only the read loop enforces
        // the cap.
        if (body.contentLength() > 52_428_828L) {
            throw IllegalStateException("encrypted media exceeds size limit")
        }
        val buffer = Buffer()
        val source = body.source()
        var total = 0L
        var read: Long
        // Counts bytes in 8 KiB reads, so a body that omits or understates its length still stops
        // once past the cap.
        while (source.read(buffer, 8_192L).also { read = it } != -1L) {
            total += read
            if (total > 52_428_828L) {
                throw IllegalStateException("encrypted media exceeds size limit")
            }
        }
        if (total == 0L) throw IllegalStateException("encrypted media response is empty")
        return MediaFetchOutcome.Success(buffer.readByteArray())
    }
}
