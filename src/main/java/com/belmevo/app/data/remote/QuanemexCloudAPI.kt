package com.belmevo.app.data.remote

import com.belmevo.app.data.media.MediaFetchOutcome

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

import okio.Buffer

class QuanemexCloudAPI(
    internal val mediaDownloadClient: OkHttpClient
) {

    internal fun currentUserIdForStorage(): String? {
        // A blank id counts as no user.
        val me = globalMiniappApiClient?.getSessionUserRequired()?.trim()
        return me?.takeIf { it.isNotEmpty() }
    }

    internal suspend fun <T> fetchMedia(
        url: String,
        fetch: suspend (String) -> MediaFetchOutcome<T>
    ): Pair<T, String> {
        val outcome = fetch(url)
        if (outcome is MediaFetchOutcome.Success) {
            return outcome.bytes to url
        }
        throw IOException("media fetch failed")
    }

    suspend fun downloadMediaBytes(
        url: String,
        maxBytes: Long
    ): ByteArray? = withContext(Dispatchers.IO) {
        val parsed = url.toHttpUrlOrNull() ?: return@withContext null
        if (parsed.scheme != "https" && parsed.scheme != "http") return@withContext null

        // Taken before the request so it can be compared with the user after the download.
        val userIdAtStart = currentUserIdForStorage()

        try {
            val bytes = fetchMedia(url) { requestUrl ->
                val request = Request.Builder()
                    .url(requestUrl)
                    .get()
                    .build()

                mediaDownloadClient.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        MediaFetchOutcome.Status(response.code)
                    } else {
                        val body = response.body ?: throw IOException("empty media")
                        val declared = body.contentLength()
                        // contentLength() is -1 when the size is not declared, so this check
                        // passes and the read loop enforces the limit.
                        if (declared > maxBytes) {
                            throw IOException("media too large")
                        }

                        val buffer = Buffer()
                        val source = body.source()
                        var total = 0L
                        while (true) {
                            // Reads at most 8 KiB per step, so no more than maxBytes plus 8192
                            // bytes are ever buffered before the download is abandoned.
                            val read = source.read(buffer, 8 * 1024L)
                            if (read == -1L) break
                            total += read
                            if (total > maxBytes) {
                                throw IOException("media too large")
                            }
                        }
                        MediaFetchOutcome.Success(buffer.readByteArray())
                    }
                }
            }.first

            // Discard the result if the signed-in user changed during the download.
            if (currentUserIdForStorage() != userIdAtStart) return@withContext null
            // An empty body counts as failure, like any error.
            if (bytes.isEmpty()) return@withContext null
            bytes
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            null
        }
    }
}
