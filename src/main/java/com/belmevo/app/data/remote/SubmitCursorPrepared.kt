/*
 * Sends a prepared Cursor prompt, either creating a session or prompting an existing one, and
 * returns the server's JSON reply. Error replies that carry a receipt are passed through,
 * retry-safe rejections become a synthetic failedBeforeHandoff receipt, and other errors throw.
 */
package com.belmevo.app.data.remote

import java.net.URLEncoder
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun QuanemexCloudAPI.submitCursorPrepared(
    sessionId: String,
    create: Boolean,
    attempt: String?,
    body: JSONObject,
    sourceDeviceId: String,
): JSONObject {
    val encoded = URLEncoder.encode(sessionId, "UTF-8")
    // When create is set, sessionId is left out of the path and shows up only in any synthesized
    // receipt.
    val path = if (create) "/api/v1/cursor/sessions" else "/api/v1/cursor/sessions/$encoded/prompt"
    val builder = Request.Builder().url("https://api.cloud.example$path")
    if (attempt != null) builder.header("X-Quanemex-Delivery-Attempt", attempt)
    val request = addAuth(builder)
        .post(body.toString().toRequestBody(QuanemexCloudAPI.JSON_TYPE))
        .build()
    return mutationClient.newCall(request).execute().use { response ->
        val text = response.body?.string().orEmpty()
        // An empty or non-JSON body parses to an empty object, so the opt lookups below fall back
        // to defaults.
        val parsed = runCatching { JSONObject(text) }.getOrDefault(JSONObject())
        if (response.isSuccessful) return@use parsed
        handleHttpAuthError(response.code, text)
        if (parsed.optJSONObject("receipt") != null) return@use parsed
        if (!parsed.optBoolean("safeToRetry", false)) throw Exception("HTTP ${response.code}: $text")
        // body must hold intentId, since getString throws otherwise; failureCode takes reason only
        // when it starts with cursor_, else error.
        JSONObject()
            .put("ok", false)
            .put(
                "receipt",
                JSONObject()
                    .put("intentId", body.getString("intentId"))
                    .put("sessionId", sessionId)
                    .put("sourceDeviceId", sourceDeviceId)
                    .put("state", "failedBeforeHandoff")
                    .put("safeToRetry", true)
                    .put("failureCode", parsed.optString("reason").takeIf { it.startsWith("cursor_") } ?: parsed.optString("error")),
            )
            .put("admissionRejected", true)
    }
}
