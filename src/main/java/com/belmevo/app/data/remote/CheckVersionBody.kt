/*
 * Asks the version-check endpoint about the given app version, without a token, and returns the
 * parsed JSON; a failed status throws with the body text, and a missing body becomes an empty
 * object.
 */
package com.belmevo.app.data.remote

import okhttp3.Request
import org.json.JSONObject

internal suspend fun QuanemexCloudAPI.checkVersionBody(appVersion: String): JSONObject {
    val request = Request.Builder()
        .url("https://api.cloud-relay.example/api/v1/version-check?app_version=$appVersion&platform=android")
        .addHeader("X-Belmevo-Platform", "android")
        .addHeader("X-Belmevo-Version", "3.1.10")
        .get()
        .build()

    val response = client.newCall(request).execute()
    val body = response.body?.string() ?: "{}"

    if (!response.isSuccessful) throw Exception("HTTP ${response.code}: $body")
    return JSONObject(body)
}
