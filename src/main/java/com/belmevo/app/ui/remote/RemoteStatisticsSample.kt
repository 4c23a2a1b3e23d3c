/*
 * Holds one receive-statistics sample for a remote stream, with every metric optional, and
 * flattens it into labelled display strings through record(). Only metrics that are present become
 * entries.
 */
package com.belmevo.app.ui.remote

import java.util.Locale

data class RemoteStatisticsSample(
    val intervalSeconds: Double?,
    val roundTripTimeMs: Double?,
    val packetLossFraction: Double?,
    val receivedBytes: Long?,
    val decodedFrames: Long?,
    val receivedFrames: Long?,
    val renderedFrames: Long?,
    val droppedFrames: Long?,
    val receivedPackets: Long?,
    val nacksSent: Long?,
    val averageDecodeTimeMs: Double?,
    val averageJitterBufferDelayMs: Double?,
    val averageProcessingDelayMs: Double?,
    val framesPerSecond: Int?,
    val frameWidth: Int?,
    val frameHeight: Int?,
    val path: String?,
    val audio: RemoteAudioSample = RemoteAudioSample(),
    val videoCodec: String? = null,
    val hevcDecoder: RemoteVideoDecoderSample = RemoteVideoDecoderSample(),
    val transportBytesReceived: Long? = null,
) {
    /**
     * Keys come out in the order they are added, because mutableMapOf keeps insertion order.
     */
    fun record(): Map<String, String> {
        val output = mutableMapOf<String, String>()

        path?.let { output["path"] = it }
        roundTripTimeMs?.let { output["rttMs"] = it.oneDecimal() }
        framesPerSecond?.let { output["fps"] = it.toString() }

        // Rates need the interval length as a divisor, so without it both rates are left out.
        if (intervalSeconds != null) {
            // For example, 300 decoded frames over 10.0 seconds gives "30.0".
            decodedFrames?.let { output["decodedFps"] = (it.toDouble() / intervalSeconds).oneDecimal() }
            // Bytes become kilobits per second: 125000 bytes over 1.0 second gives 125000*8/1000/1
            // = "1000.0".
            receivedBytes?.let { output["kbps"] = (it * 8L / 1_000.0 / intervalSeconds).oneDecimal() }
        }

        droppedFrames?.let { output["dropped"] = it.toString() }
        // A fraction of 0.025 is shown as "2.5".
        packetLossFraction?.let { output["lossPct"] = (it * 100.0).oneDecimal() }
        averageJitterBufferDelayMs?.let { output["jitterMs"] = it.oneDecimal() }
        averageDecodeTimeMs?.let { output["decodeMs"] = it.oneDecimal() }

        val width = frameWidth
        val height = frameHeight
        // The size is shown only when both dimensions are known.
        if (width != null && height != null) output["size"] = "${width}x$height"
        videoCodec?.let { output["codec"] = it }

        return output
    }

    /**
     * Locale.ROOT makes the decimal separator a dot whatever the device locale is.
     */
    private fun Double.oneDecimal(): String =
        String.format(Locale.ROOT, "%.1f", this)
}
