/*
 * With a null payload it GETs the feedback status; otherwise it POSTs the payload to the feedback
 * endpoint. Both use timedClient(20L) and return the parsed reply, which must hold nextAllowedAt.
 */
package com.belmevo.app.data.remote

import com.belmevo.app.data.subscription.SubscriptionAccount
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun QuanemexCloudAPI.problemFeedbackRequest(
    payload: JSONObject?,
    account: SubscriptionAccount,
): JSONObject {
    val path = if (payload == null) {
        "/api/v1/support/user-feedback/status"
    } else {
        "/api/v1/support/user-feedback"
    }
    val builder = Request.Builder().url("https://api.service.example" + path).addAuth(account)
    when (payload) {
        null -> builder.get()
        else -> builder.post(payload.toString().toRequestBody(QuanemexCloudAPI.JSON_TYPE))
    }
    timedClient(20L).newCall(builder.build()).execute().use { response ->
        val text = response.body?.string() ?: error("Missing receipt")
        // A 429 is still read as a reply, so a rate-limited call returns its JSON, including
        // nextAllowedAt.
        if (!response.isSuccessful && response.code != 429) {
            handleHttpAuthError(response.code, text)
            error("Feedback unavailable")
        }
        // require throws when nextAllowedAt is missing, and bad JSON throws from the parser.
        return JSONObject(text).also { require(it.has("nextAllowedAt")) }
    }
}
