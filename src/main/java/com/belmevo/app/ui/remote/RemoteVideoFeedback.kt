/*
 * One numbered feedback report: decode pressure and thermal limit, plus optional playout, refresh,
 * bitrate, frame and fallback fields.
 */
package com.belmevo.app.ui.remote

data class RemoteVideoFeedback(
    val sequence: Long,
    val decodePressure: String,
    val thermalLimited: Boolean,
    val playoutPressure: String? = null,
    val refreshRequested: Boolean? = null,
    val receivedKbps: Long? = null,
    val decodedFrames: Long? = null,
    val codecFallback: String? = null,
)
