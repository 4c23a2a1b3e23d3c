/*
 * Bridges an OkHttp asynchronous callback to a suspended coroutine that is waiting for a presence
 * JSON object. Transport failures, and any error while reading, checking or parsing the response,
 * resume the coroutine with an exception. The isActive checks skip resuming once the coroutine has
 * been cancelled.
 */
package com.belmevo.app.data.remote

import org.json.JSONObject
import java.io.IOException
import kotlin.coroutines.resumeWithException

internal class AgentPresenceCallback(
    private val continuation: kotlinx.coroutines.CancellableContinuation<JSONObject>,
    private val api: QuanemexCloudAPI
) : okhttp3.Callback {
    override fun onFailure(call: okhttp3.Call, e: IOException) {
        if (continuation.isActive) {
            continuation.resumeWithException(e)
        }
    }

    override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
        val result = runCatching {
            response.use {
                // A missing body becomes an empty object, so JSON parsing reports the absent
                // presence key instead of a null check.
                val body = it.body?.string() ?: "{}"
                if (!it.isSuccessful) {
                    api.handleHttpAuthError(it.code, body)
                    throw IOException("Agent presence HTTP ${it.code}")
                }
                JSONObject(body).getJSONObject("presence")
            }
        }
        if (continuation.isActive) {
            continuation.resumeWith(result)
        }
    }
}
