/*
 * Posts a JSON body, or an empty one, to the path mapped by grokScopedRequest, checking the
 * account and grok scope both before the call and after the body is read. onHandoff runs just
 * before the blocking call. A 429 on a kimi path throws KimiRateLimitException with Retry-After;
 * other failures go through handleHttpAuthError and then throw.
 */
package com.belmevo.app.data.remote

import com.belmevo.app.data.subscription.SubscriptionAccount
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun QuanemexCloudAPI.postRequest(
    json: JSONObject?,
    path: String,
    account: SubscriptionAccount,
    onHandoff: (() -> Unit)?,
    httpClient: OkHttpClient,
): JSONObject {
    // A null json sends an empty body with no media type.
    val requestBody = json?.toString()?.toRequestBody(QuanemexCloudAPI.JSON_TYPE) ?: "".toRequestBody(null)
    val grokRequest = grokScopedRequest(path)
    val req = Request.Builder().url("https://api.service.example" + grokRequest.path).addAuth(account).post(requestBody).build()
    checkRequestAccount(account)
    checkGrokScope(grokRequest)
    onHandoff?.invoke()
    val resp = httpClient.newCall(req).execute()
    val text = resp.body?.string() ?: "{}"
    checkRequestAccount(account)
    checkGrokScope(grokRequest)
    // This runs before the generic failure branch, so a kimi 429 never reaches
    // handleHttpAuthError.
    if (path.startsWith("/api/v1/kimi/") && resp.code == 429) {
        throw KimiRateLimitException(resp.header("Retry-After"))
    }
    if (!resp.isSuccessful) {
        handleHttpAuthError(resp.code, text)
        throw Exception("HTTP ${resp.code}: $text")
    }
    // For example, a reply of "OK" yields an empty JSONObject instead of a parse error.
    return if (text.isBlank() || text == "OK") JSONObject() else JSONObject(text)
}
