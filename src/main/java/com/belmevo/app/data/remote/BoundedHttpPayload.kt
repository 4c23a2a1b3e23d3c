/*
 * Suspends until an OkHttp call finishes, then returns the status code and the body as UTF-8 text,
 * refusing bodies over a byte limit. Cancelling the coroutine cancels the call. Every failure
 * resumes as HttpPayloadException with a short reason. The isActive checks stop a late callback
 * from resuming a continuation that is already cancelled.
 */
package com.belmevo.app.data.remote

import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal data class BoundedHttpPayload(
    val status: Int,
    val raw: String,
)

internal suspend fun Call.awaitBoundedHttpPayload(
    maximumBytes: Long = 4L * 1024L * 1024L,
): BoundedHttpPayload = suspendCancellableCoroutine { continuation ->
    require(maximumBytes in 0..(4L * 1024L * 1024L))
    continuation.invokeOnCancellation { cancel() }
    enqueue(object : Callback {
        override fun onFailure(call: Call, e: IOException) {
            if (continuation.isActive) {
                continuation.resumeWithException(HttpPayloadException("unavailable", e))
            }
        }

        override fun onResponse(call: Call, response: Response) {
            val payload = try {
                // use closes the response on every path, including the throws below.
                response.use { current ->
                    val source = current.body?.source()
                        ?: throw HttpPayloadException("invalid_response")
                    // Asking for one byte past the limit detects oversized bodies without reading them.
                    if (source.request(maximumBytes + 1)) {
                        throw HttpPayloadException("response_too_large")
                    }
                    BoundedHttpPayload(
                        status = current.code,
                        raw = source.readUtf8(),
                    )
                }
            } catch (error: Exception) {
                // Other errors, such as read failures, become "unavailable" without their cause.
                if (continuation.isActive) {
                    continuation.resumeWithException(
                        error as? HttpPayloadException ?: HttpPayloadException("unavailable"),
                    )
                }
                return
            }
            if (continuation.isActive) {
                continuation.resume(payload)
            }
        }
    })
}
