/*
 * Resumes a suspended coroutine with the result of an OkHttp call: transport failures resume it
 * with the IOException, and responses resume it with the "presence" object or with whatever error
 * runCatching captured.
 */
package com.belmevo.app.data.remote

import com.belmevo.app.ui.cc.CcPresenceUnavailable
import kotlinx.coroutines.CancellableContinuation
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException
import kotlin.coroutines.resumeWithException
import kotlin.io.use

class CcPresenceCallback(
    private val continuation: CancellableContinuation<JSONObject>,
    private val api: QuanemexCloudAPI
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        if (continuation.isActive) continuation.resumeWithException(e)
    }

    override fun onResponse(call: Call, response: Response) {
        val result = runCatching {
            response.use { res ->
                val body = res.body?.string() ?: "{}"
                // A 404 without the session_source_unavailable marker means presence is
                // unavailable; a 404 with the marker falls through to the generic error below.
                if (res.code == 404 && !body.contains("session_source_unavailable")) {
                    throw CcPresenceUnavailable()
                }
                if (!res.isSuccessful) {
                    api.handleHttpAuthError(res.code, body)
                    throw IOException("CC presence HTTP ${res.code}")
                }
                JSONObject(body).getJSONObject("presence")
            }
        }
        // Skips resuming a continuation that is already cancelled or completed.
        if (continuation.isActive) {
            continuation.resumeWith(result)
        }
    }
}
