package com.belmevo.app.data.remote

import com.belmevo.app.ui.settings.RecoverFailure
import java.io.IOException
import kotlinx.coroutines.flow.first
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * `POST /api/v1/account/mfa/recover` with a backup [code], using its own 20s timeout and
 * error mapping.
 *
 * Returns the number of computers the server turned off (`computersTurnedOff`).
 */
internal suspend fun QuanemexCloudAPI.mfaRecover(bearer: String, code: String): Int {
    val request = Request.Builder()
        .url("https://api.cloud.example/api/v1/account/mfa/recover")
        .addHeader("Authorization", "Bearer $bearer")
        .addHeader("X-Belmevo-Platform", "android")
        .addHeader("X-Belmevo-Version", "3.1.10")
        .apply { prefs.deviceId.first()?.let { addHeader("X-Device-Id", it) } }
        .post(
            JSONObject().put("code", code).toString()
                .toRequestBody(QuanemexCloudAPI.JSON_TYPE)
        )
        .build()
    val client = timedClient(20L)
    val response = try {
        client.newCall(request).execute()
    } catch (e: IOException) {
        // Generic copy on network error — never echo the code or a raw exception.
        throw RecoverException(RecoverFailure.Network)
    }
    // use closes the response on every path, including the failure thrown below.
    response.use {
        // A blank or unparsable body becomes an empty object, so a failed call still maps by
        // status code, with no error text or retry hint.
        val json = runCatching { JSONObject(it.body?.string().orEmpty().ifBlank { "{}" }) }
            .getOrDefault(JSONObject())
        if (!it.isSuccessful) {
            throw RecoverException(
                RecoverFailure.classify(
                    it.code,
                    json.optString("error").takeIf { e -> e.isNotBlank() },
                    if (json.has("retryAfterSeconds")) json.optInt("retryAfterSeconds") else null,
                )
            )
        }
        // A success body without this field counts as zero computers turned off.
        return json.optInt("computersTurnedOff", 0)
    }
}
