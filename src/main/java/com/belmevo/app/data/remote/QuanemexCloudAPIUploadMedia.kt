/*
 * Uploads one in-memory byte array as a multipart "file" part on the IO dispatcher and maps the
 * JSON reply to an UploadResult. The owner is compared with the current ticket's account before
 * building, before sending and after the response. Any mismatch throws "upload_account_changed",
 * so a result is never returned for an account that changed mid-upload.
 */
package com.belmevo.app.data.remote

import com.belmevo.app.data.model.UploadResult
import com.belmevo.app.data.subscription.SubscriptionAccount
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun QuanemexCloudAPI.uploadMedia(
    owner: SubscriptionAccount,
    mimeType: String,
    filename: String,
    bytes: ByteArray
): UploadResult = withContext(Dispatchers.IO) {
    // Precondition: the owner needs a userId and must match the current ticket's account.
    if (owner.userId == null || workDevices.ticket().account != owner) {
        throw IllegalStateException("upload_account_changed")
    }
    val form = MultipartBody.Builder()
        .setType(MultipartBody.FORM)
        .addFormDataPart(
            "file",
            filename,
            bytes.toRequestBody(mimeType.toMediaTypeOrNull())
        )
        .build()
    val request = Request.Builder()
        .url("https://api.cloud-service.example/api/media/upload")
        .addAuth(owner)
        .post(form)
        .build()
    // Rechecked after the request is built, just before it is sent.
    if (workDevices.ticket().account != owner) {
        throw IllegalStateException("upload_account_changed")
    }
    val resp = client.newCall(request).execute()
    // A missing body is treated as "{}".
    val text = resp.body?.string() ?: "{}"
    if (!resp.isSuccessful) {
        // Only the first 200 characters of the body go into the error message.
        throw Exception("Media upload HTTP ${resp.code}: ${text.take(200)}")
    }
    // Checked after the server has accepted the upload, so a switch during the call discards the
    // result.
    if (workDevices.ticket().account != owner) {
        throw IllegalStateException("upload_account_changed")
    }
    val obj = JSONObject(text)
    val url = obj.optString("url", "")
    // A reply without a url is an error even with a 2xx status.
    if (url.isEmpty()) throw Exception("Media upload: response missing url")
    // isNull is true for a missing key and for JSON null, so both give a null id; other fields
    // fall back to the request's values or to zero and false.
    UploadResult(
        url = url,
        mediaType = obj.optString("mimeType", mimeType),
        filename = obj.optString("filename", filename),
        size = obj.optLong("size", 0),
        degraded = obj.optBoolean("degraded", false),
        id = if (obj.isNull("id")) null else obj.optString("id", null),
    )
}
