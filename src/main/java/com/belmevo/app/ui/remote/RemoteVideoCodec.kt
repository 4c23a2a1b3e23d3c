/*
 * Holds codec names, feature flags and fallback reason strings for remote video, and decides
 * whether HEVC is offered. `advertisesHevc` requires platform and WebRTC support and no recorded
 * decoder failure. `sessionFeatures` then appends the HEVC flag.
 */
package com.belmevo.app.ui.remote

object RemoteVideoCodec {
    const val H264 = "h264"
    const val H265 = "h265"
    const val HEVC_FEATURE = "video.hevc.v1"
    const val ADAPTIVE_INPUT_FEATURE = "video.adaptive-input.v1"
    const val DECODER_FAILED = "decoder_failed"
    const val DECODER_STALLED = "decoder_stalled"
    val fallbackReasons = setOf(
        "not_negotiated",
        "encoder_init_failed",
        "encoder_no_output",
        "encoder_stalled",
        "decoder_failed",
        "decoder_stalled",
    )

    /**
     * Uses the text after the last slash, uppercased, so "video/hevc" gives "h265". Any
     * unrecognized name gives null.
     */
    fun fromCodecName(value: String): String? = when (
        value.substringAfterLast('/').uppercase()
    ) {
        "H264" -> H264
        "H265", "HEVC" -> H265
        else -> null
    }

    /**
     * Adds HEVC only alongside adaptive input, and never twice.
     */
    fun sessionFeatures(base: List<String>, decodesHevc: Boolean): List<String> =
        if (decodesHevc && ADAPTIVE_INPUT_FEATURE in base && HEVC_FEATURE !in base) {
            base + HEVC_FEATURE
        } else {
            base
        }

    fun advertisesHevc(
        platformHardwareDecoder: Boolean,
        webRtcListsHevc: Boolean,
        learnedDecoderFailure: String?
    ) = platformHardwareDecoder && webRtcListsHevc && learnedDecoderFailure == null
}
