/*
 * Decides whether a failed transcription may fall back. I/O errors, provider or invalid-response
 * codes and HTTP 5xx allow it; cancellation and everything else do not.
 */
package com.belmevo.app.audio

import java.io.IOException
import java.util.concurrent.CancellationException

internal object SttFallbackPolicy {
    /**
     * For example, "stt_http_503" yields 503, which is in range, so true; "stt_http_404" gives
     * false.
     */
    fun allowed(error: Exception): Boolean = when (error) {
        is CancellationException -> false
        is IOException -> true
        is SttException -> error.code in setOf("stt_provider_error", "stt_invalid_response") ||
            error.code.removePrefix("stt_http_").toIntOrNull()?.let { it in 500..599 } == true
        else -> false
    }
}
