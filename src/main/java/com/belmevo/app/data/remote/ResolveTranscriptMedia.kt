package com.belmevo.app.data.remote

import android.net.Uri
import com.belmevo.app.data.media.AgentImageKey
import com.belmevo.app.data.model.CCMedia
import java.util.concurrent.CancellationException

internal suspend fun QuanemexCloudAPI.resolveTranscriptMedia(
    engine: String,
    thumbnail: Boolean,
    media: CCMedia,
    sessionId: String,
): String? {
    // Only these three engines may be resolved; any other value throws before any lookup.
    require(engine == "cc" || engine == "codex" || engine == "grok") { "unsupported engine" }
    val (direct, mediaId) = if (thumbnail) AgentImageKey.inlineVariant(media) else media.url to media.mediaId
    // With neither a direct URL nor a media id there is nothing to fetch.
    if (direct.isNullOrBlank() && mediaId.isNullOrBlank()) return null
    if (!media.encrypted) {
        return try {
            transcriptMediaAddress(mediaId, direct)
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation is not swallowed as a null result.
            throw e
        } catch (e: Exception) {
            null
        }
    }

    // Encrypted media resolves only inside its own, already-created session.
    val sessionKey = media.e2eSessionId
        ?.takeIf { it.isNotBlank() && it == sessionId && sessionId != "new" }
        ?: return null
    if (media.sizeBytes != null && media.sizeBytes!! > 52428828L) return null
    val account = workDevices.ticket()
    val userId = account.account.userId ?: return null
    val ticket = mediaCache.ticket(account.account) ?: return null
    // The earlier check ensures that direct is not blank when mediaId is null or blank.
    val cacheKey = mediaId?.takeIf { it.isNotBlank() } ?: direct
    val diskKey = "media|$engine|$sessionKey|$cacheKey"
    // Serve from the per-user disk cache when the file is already stored.
    mediaCache.disk.lookup(ticket, diskKey)?.let { return Uri.fromFile(it.second).toString() }
    // Concurrent requests for the same user and key share one fetch.
    return transcriptMediaFlights.run("$userId|$diskKey") {
        resolveTranscriptMediaUrl(account, ticket, diskKey, engine, sessionKey, mediaId, direct, media)
    }
}
