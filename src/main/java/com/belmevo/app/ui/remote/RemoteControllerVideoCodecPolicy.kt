/*
 * Watches decoder counters for a stream not negotiated as h264 and sets a fallback reason once
 * decoding has failed for long enough. consume is called repeatedly with new input and output
 * counts. Any output resets the failure run, while input without output accumulates from the first
 * failing call. fallbackReason is never cleared once it is set, and pendingFallback reports it
 * unless the stream is h264.
 */
package com.belmevo.app.ui.remote

class RemoteControllerVideoCodecPolicy {
    private var failingSince: Long? = null
    private var failedInputs = 0L
    private var decodedHevc = false
    var fallbackReason: String? = null
        private set

    fun consume(
        negotiated: String?,
        decoderInputs: Long,
        decoderOutputs: Long,
        nowMillis: Long
    ): String? {
        if (fallbackReason != null || negotiated == "h264") return null
        if (decoderOutputs > 0) {
            decodedHevc = true
            failingSince = null
            failedInputs = 0
            return null
        }
        if (decoderInputs <= 0) return null
        // One input each at 0, 2000 and 4000 ms reaches 4000 ms and 3 inputs, which triggers the
        // fallback.
        val started = failingSince ?: nowMillis.also { failingSince = it }
        failedInputs += decoderInputs
        if (
            nowMillis - started >= FAILURE_WINDOW_MILLIS &&
            failedInputs >= MINIMUM_FAILED_INPUTS
        ) {
            // Stalled if output was seen at any earlier call, failed if none ever was.
            fallbackReason = if (decodedHevc) "decoder_stalled" else "decoder_failed"
            return fallbackReason
        }
        return null
    }

    fun pendingFallback(negotiated: String?): String? =
        fallbackReason.takeIf { negotiated != "h264" }

    companion object {
        const val FAILURE_WINDOW_MILLIS = 4_000L
        const val MINIMUM_FAILED_INPUTS = 3L
    }
}
