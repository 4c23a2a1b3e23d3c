/*
 * Frames video receiver feedback as a fixed four-byte prefix followed by canonical JSON, and reads
 * the matching request frame. encode checks the fields, adds optional ones only when non-null and
 * caps the frame at 512 bytes. request checks size and prefix, then parses the JSON after the
 * prefix and reports whether latestOnly is true.
 */
package com.belmevo.app.ui.remote

import com.google.gson.JsonObject

internal object RemoteVideoFeedbackCodec {
    private val prefix = byteArrayOf(0x4e, 0x56, 0x52, 0x31)

    /**
     * Returns false for input shorter than the prefix, so no index goes out of range.
     */
    fun isFrame(data: ByteArray): Boolean =
        data.size >= prefix.size &&
            prefix.indices.all { index -> data[index] == prefix[index] }

    fun encode(value: RemoteVideoFeedback): ByteArray {
        // decodePressure must be one of these values, while playoutPressure may also be null.
        val pressures = setOf("unknown", "normal", "limited")
        // Sequence must stay below 2^53 so it survives JSON number handling.
        RemoteWireJson.requireWire(
            value.sequence in 1L until 9_007_199_254_740_992L &&
                value.decodePressure in pressures &&
                (
                    value.playoutPressure == null ||
                        value.playoutPressure in pressures
                    ) &&
                (
                    value.codecFallback == null ||
                        value.codecFallback in RemoteVideoCodec.fallbackReasons
                    )
        )
        val root = JsonObject().apply {
            addProperty("type", "video.receiver.report.v1")
            add(
                "feedback",
                JsonObject().apply {
                    addProperty("sequence", value.sequence)
                    addProperty("decodePressure", value.decodePressure)
                    addProperty("thermalLimited", value.thermalLimited)
                    value.playoutPressure?.let { addProperty("playoutPressure", it) }
                    value.refreshRequested?.let { addProperty("refreshRequested", it) }
                    value.receivedKbps?.let { addProperty("receivedKbps", it) }
                    value.decodedFrames?.let { addProperty("decodedFrames", it) }
                    value.codecFallback?.let { addProperty("codecFallback", it) }
                },
            )
        }
        // The size check runs after the prefix is prepended, so the four prefix bytes count toward
        // the 512 limit.
        val bytes = prefix + RemoteWireJson.canonical(root).toString().toByteArray()
        RemoteWireJson.bounded(bytes.size <= 512)
        return bytes
    }

    fun request(data: ByteArray): Boolean {
        // Size is checked before the prefix, so an oversized frame fails the bound check even when
        // its prefix is wrong.
        RemoteWireJson.bounded(data.size <= 512)
        RemoteWireJson.requireWire(isFrame(data))
        val root = RemoteWireJson.parse(String(data.copyOfRange(prefix.size, data.size)))
        RemoteWireJson.requireWire(
            RemoteWireJson.text(root, "type") == "video.receiver.request.v1" &&
                (root["feedback"] == null || root["feedback"].isJsonNull),
        )
        // A missing latestOnly gives false.
        return RemoteWireJson.optionalBoolean(root, "latestOnly") == true
    }
}
