/*
 * Posts voice clip metadata, plus the audio file when it exists, as a multipart form on the IO
 * dispatcher and returns the parsed JSON reply. The form is built in stages: required text parts
 * first, then optional parts, then the file. The request goes through mutationClient, and the
 * account check runs only after a successful response.
 */
package com.belmevo.app.data.remote

import com.belmevo.app.data.subscription.SubscriptionAccount
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.io.File
import java.util.Locale

internal suspend fun QuanemexCloudAPI.uploadVoiceClip(
    id: String,
    transcript: String,
    durationMs: Long,
    recordedAtIso: String,
    mode: String,
    source: String,
    surface: String?,
    sessionKey: String?,
    file: File?,
    account: SubscriptionAccount,
): JSONObject = withContext(Dispatchers.IO) {
    // These parts are always sent, even when empty.
    val form = MultipartBody.Builder()
        .setType(MultipartBody.FORM)
        .addFormDataPart("id", id)
        .addFormDataPart("transcript", transcript)
        .addFormDataPart("durationMs", durationMs.toString())
        .addFormDataPart("recordedAt", recordedAtIso)
        .addFormDataPart("mode", mode)
        .addFormDataPart("source", source)
    // Null or blank optional values leave out the part.
    if (!surface.isNullOrBlank()) form.addFormDataPart("surface", surface)
    if (!sessionKey.isNullOrBlank()) form.addFormDataPart("sessionKey", sessionKey)
    // A null or missing file still uploads the metadata alone.
    if (file != null && file.exists()) {
        // The match is on the lower-cased extension: "CLIP.M4A" gives audio/mp4, and any unmatched
        // extension such as "ogg" is labelled audio/wav.
        val mime = when (file.extension.lowercase(Locale.ROOT)) {
            "m4a", "mp4" -> "audio/mp4"
            "mp3" -> "audio/mpeg"
            else -> "audio/wav"
        }
        // readBytes loads the whole file into memory.
        form.addFormDataPart(
            "file",
            file.name,
            file.readBytes().toRequestBody(mime.toMediaTypeOrNull()),
        )
    }
    val req = Request.Builder()
        .url("https://api.cloud-service.example/api/v1/voice-clips")
        .addAuth(account)
        .post(form.build())
        .build()
    val resp = mutationClient.newCall(req).execute()
    val text = resp.body?.string() ?: "{}"
    // The code and body go to handleHttpAuthError first, and the full body is then put into the
    // exception message.
    if (!resp.isSuccessful) {
        handleHttpAuthError(resp.code, text)
        throw IllegalStateException("HTTP ${resp.code}: $text")
    }
    // Runs only on success, before the reply is returned.
    checkRequestAccount(account)
    // A body that is not a JSON object makes this throw.
    JSONObject(text)
}
