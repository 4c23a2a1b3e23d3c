/*
 * Sends an authenticated GET or DELETE to a media path with a 20-second client and returns the
 * response as JSON. Only /api/media and paths under it are accepted, and the account must have a
 * user id.
 */
package com.belmevo.app.data.remote

import com.belmevo.app.data.subscription.SubscriptionAccount
import okhttp3.Request
import org.json.JSONObject

internal class MediaStorageRequest(
    private val account: SubscriptionAccount,
    private val path: String,
    private val api: QuanemexCloudAPI,
    private val delete: Boolean,
) {
    suspend operator fun invoke(): JSONObject = run {
        require(account.userId != null && (path == "/api/media" || path.startsWith("/api/media/")))
        val request = api.addAuth(Request.Builder().url("https://api.service.example" + path), account)
            .let { builder -> if (delete) builder.delete() else builder.get() }
            .build()
        api.timedClient(20L).newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            // A missing stored object has already reached the desired state.
            if (delete && path != "/api/media" && response.code == 404) {
                return@run JSONObject().put("ok", true)
            }
            if (!response.isSuccessful) {
                // The auth error handler sees the status first, and if it returns, error throws
                // IllegalStateException.
                api.handleHttpAuthError(response.code, body)
                return@run error("media_storage_unavailable")
            }
            JSONObject(body).also { object_ ->
                if (delete) check(object_.optBoolean("ok"))
            }
        }
    }
}
