/*
 * Reduces stream error codes to three failure classes: two token codes mean AUTH, a transport
 * error means NETWORK, and anything else means SERVICE.
 */
package com.belmevo.app.voice

/** Coarse failure classes of a streaming capture. */
enum class StreamingCaptureFailure {
    AUTH,
    NETWORK,
    SERVICE,
    ;

    companion object {
        fun streamError(code: String): StreamingCaptureFailure = when (code) {
            "invalid_token", "unauthorized" -> AUTH
            "transport_error" -> NETWORK
            else -> SERVICE
        }
    }
}
