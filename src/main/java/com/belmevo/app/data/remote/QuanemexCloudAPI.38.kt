package com.belmevo.app.data.remote

import android.net.Uri
import android.util.Log
import com.belmevo.app.data.local.DictionaryAliases
import com.belmevo.app.data.subscription.SubscriptionAccount
import com.belmevo.app.ui.remote.RemoteDictationPolishResult
import java.io.File
import java.util.Locale
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONArray
import org.json.JSONObject

@Singleton
class QuanemexCloudAPI @Inject constructor(
    private val client: OkHttpClient,
    @Named("play") private val playClient: OkHttpClient,
) {
    class DictionaryConflictException(
        val server: DictionarySnapshot,
    ) : IllegalStateException("dictionary_version_conflict")

    suspend fun checkVersion(appVersion: String): JSONObject = withContext(Dispatchers.IO) {
        get("/api/v1/app/version?version=${Uri.encode(appVersion)}")
    }

    suspend fun exportData(): String = withContext(Dispatchers.IO) {
        val request = addAuth(Request.Builder().url("https://api.service.example/api/v1/account/export"))
            .get()
            .build()
        client.newCall(request).execute().body?.string() ?: ""
    }

    suspend fun deleteAccount() {
        delete("/api/v1/auth/account")
    }

    /**
     * Blank entries are dropped from the word list. A missing or non-positive limit never reaches
     * callers below 1: absent gives 20, and 0 or -5 become 1. Aliases stay null when the payload
     * has none.
     */
    private fun dictionarySnapshot(payload: JSONObject, fallbackVersion: Int): DictionarySnapshot {
        val array = payload.optJSONArray("words") ?: JSONArray()
        return DictionarySnapshot(
            words = (0 until array.length()).mapNotNull { array.optString(it).takeIf(String::isNotBlank) },
            version = payload.optInt("version", fallbackVersion),
            limit = payload.optInt("limit", 20).coerceAtLeast(1),
            aliases = payload.optJSONObject("aliases")?.let(DictionaryAliases::fromJson),
        )
    }

    suspend fun getDictionarySnapshot(): DictionarySnapshot =
        dictionarySnapshot(get("/api/v1/dictionary"), fallbackVersion = 0)

    suspend fun putDictionarySnapshot(
        words: List<String>,
        version: Int,
        aliases: Map<String, List<String>>,
    ): DictionarySnapshot {
        val payload = try {
            put(
                "/api/v1/dictionary",
                JSONObject()
                    .put("words", JSONArray(words))
                    .put("version", version)
                    .put("aliases", DictionaryAliases.toJson(aliases)),
            )
        } catch (e: Exception) {
            val message = e.message.orEmpty()
            // Only a failure whose message starts with the 409 prefix is treated as a version
            // conflict. Every other error is rethrown unchanged.
            if (!message.startsWith("HTTP 409:")) throw e
            // A version conflict carries the server's current snapshot as JSON after the status prefix.
            val conflict = runCatching {
                // The text after the prefix must parse as a JSON object. If it does not, the
                // original exception is rethrown rather than a conflict with an empty snapshot.
                JSONObject(message.substringAfter("HTTP 409: ").trim())
            }.getOrNull() ?: throw e
            // If the conflict body has no version, the version the client sent is used as the
            // fallback.
            throw DictionaryConflictException(dictionarySnapshot(conflict, version))
        }
        // If the response has no version field, the version that was just sent is reported back.
        return dictionarySnapshot(payload, version)
    }

    suspend fun getDictionaryWords(): List<String> =
        try {
            val payload = get("/api/v1/dictionary")
            val array = payload.optJSONArray("words") ?: JSONArray()
            (0 until array.length()).map { array.getString(it) }
        } catch (e: Exception) {
            Log.w("QuanemexCloudAPI", "getDictionaryWords stub: ${e.message}")
            emptyList()
        }

    suspend fun addDictionaryWord(word: String) {
        val payload = JSONObject()
        payload.put("word", word)
        post("/api/v1/dictionary", payload)
    }

    suspend fun deleteDictionaryWord(word: String) {
        // The word is trimmed and then encoded as one path segment, so "my word " becomes
        // "my%20word".
        delete("/api/v1/dictionary/${Uri.encode(word.trim())}")
    }

    suspend fun sendTextFallback(
        content: String,
        sessionKey: String? = null,
    ): Boolean = withContext(Dispatchers.IO) {
        val payload = JSONObject()
        payload.put("content", content)
        sessionKey?.let { payload.put("session_key", it) }

        try {
            val result = post("/api/v1/input/text", payload)
            result.optBoolean("accepted", false) || result.optString("response").isNotBlank()
        } catch (_: Exception) {
            // A failed first attempt is retried once with the content under "text" and without the
            // session key. If the retry also fails, that exception propagates.
            val fallback = JSONObject()
            fallback.put("text", content)
            val result = post("/api/v1/input/text", fallback)
            result.optBoolean("accepted", false) || result.optString("response").isNotBlank()
        }
    }

    suspend fun requestPlay(context: String): String {
        val payload = JSONObject()
            .put("context", context)
        val result = post("/api/v1/play", payload, httpClient = playClient)
        // A blank reply is raised as an error and never returned as an empty string.
        return result.optString("content").trim().ifBlank {
            throw IllegalStateException("PLAY returned an empty response")
        }
    }

    suspend fun uploadVoiceClip(
        id: String,
        file: File,
        transcript: String,
        durationMs: Long,
        recordedAtIso: String,
        mode: String,
        sessionKey: String?,
        source: String,
        account: SubscriptionAccount?,
        surface: String? = null,
    ): JSONObject = withContext(Dispatchers.IO) {
        val bodyBuilder = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("id", id)
            .addFormDataPart("transcript", transcript)
            .addFormDataPart("duration_ms", durationMs.toString())
            .addFormDataPart("recorded_at", recordedAtIso)
            .addFormDataPart("mode", mode)
            .addFormDataPart("source", source)
        // Optional parts are left out entirely when null, not sent as empty fields.
        surface?.let { bodyBuilder.addFormDataPart("surface", it) }
        sessionKey?.let { bodyBuilder.addFormDataPart("session_key", it) }
        bodyBuilder.addFormDataPart(
            "audio",
            file.name,
            file.asRequestBody("application/octet-stream".toMediaType()),
        )
        val request = addAuth(Request.Builder().url("https://api.service.example/api/v1/voice/clips"), account)
            .post(bodyBuilder.build())
            .build()
        client.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            // A failure keeps both the status and the body, in the "HTTP <code>: <body>" form.
            if (!response.isSuccessful) throw IllegalStateException("HTTP ${response.code}: $text")
            JSONObject(text)
        }
    }

    suspend fun polishDictation(
        text: String,
        hotwords: List<String> = emptyList(),
        account: SubscriptionAccount?,
        appCategory: String = "other",
    ): RemoteDictationPolishResult = withContext(Dispatchers.IO) {
        val payload = JSONObject()
            .put("text", text)
            .put("app_category", appCategory)
            .put("hotwords", JSONArray(hotwords))
        val result = post("/api/v1/dictation/polish", payload, account = account)
        RemoteDictationPolishResult(
            text = result.optString("text").trim().ifBlank { text },
        )
    }

    companion object {
        /**
         * Locale.ROOT keeps the host comparison independent of the device locale.
         */
        internal fun isTrustedMediaUrl(url: HttpUrl): Boolean =
            url.scheme == "https" && url.host.lowercase(Locale.ROOT) in TRUSTED_MEDIA_HOSTS
    }
}
