/*
 * Fetches or acts on connected apps through the cloud API. A null action sends an authenticated
 * GET for the list; otherwise the action map is posted as JSON to the action endpoint. In both
 * cases the body is decoded into a ConnectedAppsResponse.
 */
package com.belmevo.app.data.remote

import com.belmevo.app.data.subscription.SubscriptionAccount
import com.belmevo.app.ui.connectedapps.ConnectedAppsCodec
import com.belmevo.app.ui.connectedapps.ConnectedAppsResponse
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun QuanemexCloudAPI.performConnectedAppsRequest(
    action: Map<String, String?>?,
    account: SubscriptionAccount,
): ConnectedAppsResponse {
    val path = if (action == null) "/api/v1/apps" else "/api/v1/apps/action"
    val reqBuilder = addAuth(Request.Builder().url("https://api.cloud.example$path"), account)
    if (action == null) reqBuilder.get()
    else reqBuilder.post(JSONObject(action).toString().toRequestBody(QuanemexCloudAPI.JSON_TYPE))
    // The action call gets a 100-second budget against 45 for the list. Retries and redirects are
    // turned off, so a failed or redirected call surfaces instead of being resent or followed.
    val request = timedClient(if (action == null) 45L else 100L).newBuilder()
        .retryOnConnectionFailure(false).followRedirects(false).followSslRedirects(false).build()
        .newCall(reqBuilder.build()).execute()
    return request.use { response ->
        val body = response.body?.string().orEmpty()
        checkRequestAccount(account)
        if (!response.isSuccessful) {
            handleHttpAuthError(response.code, body)
            val code = runCatching { JSONObject(body).optString("error") }.getOrNull()
            // Only server codes shaped like apps_ followed by lowercase letters or underscores are
            // passed on. A missing code or an unparsable body becomes apps_request_failed.
            throw IllegalStateException(if (code.orEmpty().matches(Regex("apps_[a-z_]+"))) code else "apps_request_failed")
        }
        ConnectedAppsCodec.decode(body)
    }
}
