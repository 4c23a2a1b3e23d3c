/*
 * Turns an end-to-end encrypted transcript media item into a local file URI: a disk cache hit
 * returns at once, otherwise the ciphertext is fetched from a checked address, decrypted with the
 * session's content key, saved to MediaFileCache and looked up again. Every failure except
 * cancellation yields null, and the download permit is always released.
 */
package com.belmevo.app.data.remote

import android.net.Uri
import com.belmevo.app.data.crypto.E2ECrypto
import com.belmevo.app.data.local.AgentWorkDeviceStore
import com.belmevo.app.data.local.MediaFileCache
import com.belmevo.app.data.model.CCMedia
import java.util.concurrent.CancellationException
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/// transcript 媒体的显示 URL：E2E ciphertext 在这里拉取并解密，缓存后返回本地文件 URI。
// resolve + cache；failure 返回 null，NOT a raw URL。
suspend fun QuanemexCloudAPI.resolveTranscriptMediaUrl(
    owner: AgentWorkDeviceStore.Ticket,
    mediaTicket: MediaFileCache.Ticket,
    origin: String,
    engine: String,
    protectedSessionId: String,
    mediaId: String?,
    rawUrl: String?,
    media: CCMedia,
): String? {
    transcriptMediaDownloads.acquire()
    try {
        return try {
            if (!workDevices.current(owner, false)) return null
            // cache：命中直接用，不重新 download/解密。
            mediaCache.disk.lookup(mediaTicket, origin)?.let { return Uri.fromFile(it.second).toString() }
            // 先 ensure session key，下面 cekOrNull 才能命中。
            e2eKeyStore.ensureSessionKey(this, engine, protectedSessionId)
            // A missing key after ensureSessionKey throws, and the generic catch turns that into
            // null.
            val cek = e2eKeyStore.cekOrNull(engine, protectedSessionId)
                ?: throw QuanemexCloudAPI.E2EMissingSessionKeyException(engine, protectedSessionId)
            val address = transcriptMediaAddress(mediaId, rawUrl) ?: return null
            val url = address.toHttpUrlOrNull() ?: return null
            if (!QuanemexCloudAPI.isTrustedMediaUrl(url)) return null
            val (ct, finalUrl) = fetchMedia(url.toString()) { request -> fetchTranscriptMedia(request) }
            // fetchMedia 返回的地址；无法解析时沿用请求地址。
            val terminal = finalUrl.toHttpUrlOrNull() ?: url
            val plaintext = E2ECrypto.openBytes(ct, cek, "$protectedSessionId|0|media")
            // Checked again after the slow fetch and decrypt, so nothing is saved if the owner
            // check no longer passes.
            if (!workDevices.current(owner, false)) return null
            // Path "/a/clip.mp4" gives "clip.mp4"; "/a/" ends in an empty segment, so "media" is
            // used.
            val filename = media.filename ?: terminal.pathSegments.last().ifEmpty { "media" }
            // 解密结果持久化进 MediaFileCache，返回其中文件的 URI。
            val mimeType = media.mimeType ?: "application/octet-stream"
            val saved = mediaCache.disk.save(mediaTicket, origin, filename, mimeType, "media", plaintext)
            if (!saved) return null
            mediaCache.changed()
            // Re-reads the cache, so the URI is for the file actually stored.
            mediaCache.disk.lookup(mediaTicket, origin)?.second?.let { Uri.fromFile(it).toString() }
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation is not swallowed as null by the next catch.
            throw e
        } catch (e: Exception) {
            null
        }
    } finally {
        transcriptMediaDownloads.release()
    }
}
