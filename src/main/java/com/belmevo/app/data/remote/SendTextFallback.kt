/*
 * Posts a text message as JSON and reports whether the call went through, returning false instead
 * of throwing for any failure other than cancellation.
 */
package com.belmevo.app.data.remote

import android.util.Log
import org.json.JSONObject
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun QuanemexCloudAPI.sendTextFallback(content: String, sessionKey: String?): Boolean {
    val bodyJson = JSONObject().put("content", content)
    if (!sessionKey.isNullOrBlank()) bodyJson.put("sessionKey", sessionKey)

    return try {
        post("/api/v1/text", bodyJson)
        true
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine still stops; the Throwable catch below would
        // otherwise swallow it.
        throw e
    } catch (e: Throwable) {
        Log.w("QuanemexCloudAPI", "HTTP text fallback failed: ${e.message}")
        false
    }
}
