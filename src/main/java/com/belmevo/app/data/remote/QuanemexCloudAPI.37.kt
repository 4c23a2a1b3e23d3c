package com.belmevo.app.data.remote

import android.net.Uri
import com.belmevo.app.data.crypto.E2ECrypto
import com.belmevo.app.data.crypto.E2EKeyStore
import com.belmevo.app.data.local.PreferencesManager
import com.belmevo.app.data.media.MediaRenewalPolicy
import com.belmevo.app.data.model.CCMedia
import com.belmevo.app.data.model.UploadResult
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.util.Base64
import java.util.Locale
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Singleton
class QuanemexCloudAPI @Inject constructor(
    private val prefs: PreferencesManager,
    private val e2eKeyStore: E2EKeyStore,
    private val client: OkHttpClient,
    private val mediaRenewClient: OkHttpClient,
) {
    companion object {
        private val JSON_TYPE = "application/json".toMediaType()
        internal fun isTrustedMediaUrl(url: HttpUrl): Boolean {
            // Only https URLs on a listed host pass; the host is lowercased first, so case does
            // not matter.
            return url.scheme == "https" &&
                url.host.lowercase(Locale.ROOT) in TRUSTED_MEDIA_HOSTS
        }
    }

    class E2EMissingSessionKeyException(engine: String, sessionId: String) :
        IllegalStateException("e2e_key_unavailable:$engine:$sessionId")

    private suspend fun voiceClipUrl(clipId: String): String? {
        val req = addAuth(
            Request.Builder().url("https://api.service.example/api/v1/voice-clips/" + Uri.encode(clipId))
        ).get().build()
        mediaRenewClient.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return null
            val text = resp.body?.string() ?: return null
            return JSONObject(text).optString("url").takeIf { it.isNotBlank() }
        }
    }

    suspend fun signMediaUrls(urls: List<String>): List<String?> {
        // On any failure the result still has one null per input URL, so callers can zip it with
        // their list.
        return signMediaUrlsOrNull(urls) ?: urls.map { null }
    }

    private suspend fun signMediaUrlsOrNull(urls: List<String>): List<String?>? {
        val body = JSONObject().put("urls", JSONArray(urls)).toString()
            .toRequestBody(JSON_TYPE)
        val req = addAuth(
            Request.Builder().url("https://api.service.example/api/media/sign")
        ).post(body).build()
        mediaRenewClient.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return null
            val arr = JSONObject(resp.body?.string() ?: "{}").optJSONArray("urls")
                ?: return null
            // A length mismatch returns null rather than guessing, so each signed URL always lines
            // up with its input by index.
            if (arr.length() != urls.size) return null
            return urls.indices.map { index ->
                if (arr.isNull(index)) null
                else arr.optString(index).takeIf { it.isNotBlank() }
            }
        }
    }

    /**
     * Resolves a transcript media address. Raw URLs that are not on the API host,
     * or that come without a UUID media id, are returned unchanged; otherwise the
     * media id is resolved through the redirect endpoint.
     */
    private suspend fun transcriptMediaAddress(
        mediaId: String?,
        rawUrl: String?,
    ): String? {
        val parsedUrl = rawUrl
            ?.takeIf(String::isNotBlank)
            ?.toHttpUrlOrNull()
        val opaqueMediaId = mediaId?.takeIf { id ->
            runCatching { UUID.fromString(id) }.isSuccess
        }
        // A parseable URL is kept as is when it points off the API host, or when there is no UUID
        // media id to resolve it by.
        if (parsedUrl != null &&
            (parsedUrl.host.lowercase(Locale.ROOT) != "api.service.example" ||
                opaqueMediaId == null)
        ) {
            return rawUrl
        }
        // With no usable URL and no UUID id there is nothing to resolve, so rawUrl, which may be
        // null or blank, is passed back.
        if (opaqueMediaId == null) return rawUrl

        if (isMediaGone(null, opaqueMediaId)) return null
        // A redirect target is dropped, giving null, unless MediaRenewalPolicy accepts it.
        return mediaRedirectUrl(opaqueMediaId, markGoneOn404 = true)
            ?.takeIf(MediaRenewalPolicy::isAcceptableRenewal)
    }

    /**
     * Resolves the address of a transcript media item (or its thumbnail) on the IO dispatcher.
     */
    suspend fun resolveTranscriptMedia(
        engine: String,
        sessionId: String,
        media: CCMedia,
        thumbnail: Boolean,
    ): String? = withContext(Dispatchers.IO) {
        // A thumbnail request falls back to the full media URL when no thumbnail URL is set.
        val rawUrl = if (thumbnail) media.thumbnailUrl ?: media.url else media.url
        transcriptMediaAddress(media.id, rawUrl)
    }

    suspend fun uploadBridgeMedia(engine: String, bytes: ByteArray, filename: String, mimeType: String, sessionId: String): UploadResult = withContext(Dispatchers.IO) {
        val e2eEngages = prefs.e2eProtectionRequired
        val payloadBytes = if (e2eEngages) {
            // If no content key exists after ensureSessionKey, this throws rather than falling
            // back to a plaintext upload.
            e2eKeyStore.ensureSessionKey(this@QuanemexCloudAPI, engine, sessionId)
            val cek = e2eKeyStore.cekOrNull(engine, sessionId)
                ?: throw E2EMissingSessionKeyException(engine, sessionId)
            E2ECrypto.sealBytes(bytes, cek, "$sessionId|0|media")
        } else bytes

        // When encrypted, the real name and type are replaced in the request, but UploadResult
        // still reports the caller's originals.
        val uploadFilename = if (e2eEngages) "cipher.bin" else filename
        val uploadMimeType = if (e2eEngages) "application/octet-stream" else mimeType
        val multipart = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("file", uploadFilename, payloadBytes.toRequestBody(uploadMimeType.toMediaTypeOrNull()))
            .build()

        val builder = Request.Builder().url("https://api.service.example/api/v1/$engine/media/upload")
        if (e2eEngages) builder.header("X-Quanemex-E2E", "v1")

        val request = addAuth(builder)
            .post(multipart)
            .build()

        val response = client.newCall(request).execute()
        val body = response.body?.string() ?: "{}"
        if (!response.isSuccessful) {
            throw Exception("Bridge media upload HTTP ${response.code}: ${body.take(200)}")
        }

        val obj = JSONObject(body)
        val url = obj.optString("url", "")
        // A missing or empty "url" is treated as a failed upload even on HTTP success.
        if (url.isEmpty()) throw Exception("Bridge media upload: response missing url")
        UploadResult(
            url = url,
            mimeType = mimeType,
            filename = filename,
            sizeBytes = obj.optLong("size", 0),
            degraded = obj.optBoolean("degraded", false),
            id = if (!obj.isNull("id")) obj.optString("id", null) else null,
            e2eEncrypted = e2eEngages
        )
    }

    /**
     * Encodes the `{url,filename,mimeType}` triple as an opaque
     * `quanemex-e2e-media:v1:<base64url JSON>` reference.
     */
    fun phoneMediaReference(
        url: String,
        filename: String,
        mimeType: String,
    ): String {
        // URL-safe Base64 without padding keeps the reference free of '+', '/' and '='.
        return "quanemex-e2e-media:v1:" + Base64.getUrlEncoder().withoutPadding().encodeToString(
            JSONObject().apply {
                put("url", url)
                put("filename", filename)
                put("mimeType", mimeType)
            }.toString().toByteArray(Charsets.UTF_8)
        )
    }

}
