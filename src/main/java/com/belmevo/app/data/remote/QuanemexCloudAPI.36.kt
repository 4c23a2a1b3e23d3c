package com.belmevo.app.data.remote

import android.net.Uri
import com.belmevo.app.data.media.MediaFetchOutcome
import com.belmevo.app.data.media.MediaRenewalException
import com.belmevo.app.data.media.MediaRenewalPolicy
import com.belmevo.app.data.media.MediaRenewingFetch
import com.belmevo.app.data.media.MediaUrlKind
import com.belmevo.app.data.media.RenewedMediaUrlCache
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import kotlin.coroutines.coroutineContext
import kotlin.io.use

@Singleton
class QuanemexCloudAPI {
    // Client for the media redirect calls. It carries no auth interceptor:
    // each request is signed explicitly via addAuth on a local builder.
    // Redirects are read rather than followed, since the Location header is
    // the minted URL.
    private val mediaRenewClient: OkHttpClient = OkHttpClient.Builder()
        .followRedirects(false)
        .build()

    // Per-account cache of renewed media URLs, keyed by the original URL.
    private val renewedMediaUrls = RenewedMediaUrlCache()

    /**
     * Mints a fresh URL for [url]: through the media redirect for a media id,
     * through [voiceClipUrl] for a voice clip, and otherwise (or when that
     * fails) by signing [url] itself.
     *
     * A successful mint is stored in [renewedMediaUrls] under [account] with
     * [url] as the key, but only while [account] is still the current user.
     */
    internal suspend fun mintMediaUrl(
        url: String, kind: MediaUrlKind, account: String
    ): String? {
        // Any null here, whether from failure, an unacceptable result or another kind, falls
        // through to signing the URL itself.
        val minted = when (kind) {
            is MediaUrlKind.Media -> mintMediaUrlAttempt {
                mediaRedirectUrl(kind.id)
            }
            is MediaUrlKind.Voice -> mintMediaUrlAttempt { voiceClipUrl(kind.clipId) }
            else -> null
        } ?: mintMediaUrlAttempt { signMediaUrlsOrNull(listOf(url))?.firstOrNull() }
        // No seeding under a changed account.
        if (minted == null || currentUserIdForStorage() != account) return null
        renewedMediaUrls.put(account, url, minted)
        return minted
    }

    /**
     * One isolated mint attempt. Failures and unacceptable results come back
     * as null so the caller can fall back. A cancellation is rethrown only
     * when the coroutine's job is no longer active; otherwise it is absorbed
     * like any other failure.
     */
    private suspend fun mintMediaUrlAttempt(block: suspend () -> String?): String? =
        try {
            block()?.takeIf { MediaRenewalPolicy.isAcceptableRenewal(it) }
        } catch (e: CancellationException) {
            // A job that is still active means the cancellation came from inside the block, so it
            // counts as a failed attempt and the fallback runs. Once the job itself is cancelled,
            // it is rethrown so the coroutine stops.
            if (coroutineContext[Job]?.isActive == false) throw e
            null
        } catch (e: Exception) {
            null
        }

    /**
     * Fetches the media at [url] through [MediaRenewingFetch], renewing the
     * URL via [renewMediaUrl] when the fetch asks for it, and returns the
     * result together with the URL that served it.
     *
     * Throws [MediaRenewalException.ObjectGone] right away for media already
     * known to be gone; a gone result from the fetch is remembered, but only
     * if the account has not changed meanwhile.
     */
    suspend fun <T> fetchMedia(
        url: String, fetch: suspend (String) -> MediaFetchOutcome<T>
    ): Pair<T, String> {
        if (isMediaGone(url)) throw MediaRenewalException.ObjectGone()
        // Captured before the fetch so that a gone mark can be dropped if the user switched
        // meanwhile.
        val account = currentUserIdForStorage()
        // The url declared inside this try shadows the parameter, but the catch sees the original,
        // so a gone mark is keyed by the URL the caller passed, not the cached one.
        try {
            // A recently renewed URL, if cached, is used as the initial URL.
            val url = cachedFreshMediaUrl(url)
            return MediaRenewingFetch.run(url,
                renew = { renewMediaUrl(it) }, fetch = fetch)
        } catch (error: MediaRenewalException.ObjectGone) {
            // The miss is not remembered past the account boundary.
            if (currentUserIdForStorage() == account) markMediaGone(url)
            throw error
        }
    }

    /** Downloads the raw body bytes of [url], refusing bodies larger than
     * [maxBytes]. Throws [MediaRenewalException] so [fetchMedia]'s policy can
     * classify the status. */
    suspend fun downloadMediaBytes(url: String, maxBytes: Long = 50 * 1024 * 1024L): ByteArray = withContext(Dispatchers.IO) {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            addRequestProperty("User-Agent", "BelmeVo/1.0 Android")
        }
        try {
            val code = connection.responseCode
            if (code != HttpURLConnection.HTTP_OK) throw MediaRenewalException.Status(code)
            val stream: InputStream = connection.inputStream
            // contentLength is -1 when unknown, which gives a 16384-byte start. A declared length
            // is capped at maxBytes.
            val initialCapacity = connection.contentLength.takeIf { it > 0 }?.toLong()?.coerceAtMost(maxBytes)?.toInt() ?: 16 * 1024
            val output = ByteArrayOutputStream(initialCapacity)
            val buffer = ByteArray(64 * 1024)
            var total = 0L
            while (true) {
                val read = stream.read(buffer)
                if (read < 0) break
                total += read
                // Checked before writing, so output never exceeds maxBytes. A body of exactly
                // maxBytes is accepted.
                if (total > maxBytes) throw MediaRenewalException.Unreachable()
                output.write(buffer, 0, read)
            }
            output.toByteArray()
        } finally {
            // Runs on every throw as well, including the size and status failures.
            connection.disconnect()
        }
    }

    /**
     * mintMediaUrl uses the default, so minting never records a gone mark.
     */
    private suspend fun mediaRedirectUrl(id: String, markGoneOn404: Boolean = false): String? {
        val urlString = "https://api.media-host.example/api/media/${Uri.encode(id)}"
        val request = addAuth(Request.Builder().url(urlString)).get().build()
        mediaRenewClient.newCall(request).execute().use { response ->
            // A 404 means the server reports the object as gone; remember it
            // for this media id when the caller asks for that.
            if (markGoneOn404 && response.code == 404) markMediaGone(url = null, mediaId = id)
            // Only 301, 302 and 307 yield a URL; any other code, including a 404 after marking,
            // gives null. A missing Location also gives null.
            if (response.code != 302 && response.code != 301 && response.code != 307) return null
            return response.header("Location")
        }
    }
}
