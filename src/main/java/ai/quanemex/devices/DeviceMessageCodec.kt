/*
 * Turns DeviceMessage values into newline-terminated JSON lines and lines back into messages.
 * Encoding builds one object with the shared "v" field and the fields of each type. Decoding
 * screens the bytes, checks "v", then dispatches on "type" through small readers. Their throws,
 * such as those from unknown enum values, are turned into null by one runCatching. Unsigned audio
 * numbers travel as JSON integers and are read back through a u32 range check.
 */
package ai.quanemex.devices

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Control messages are single-line JSON objects ended by a newline, at most [MAXIMUM_BYTES] each:
 * `{"v":1,"type":"…",…}`. Unknown types and malformed lines decode to null.
 */
object DeviceMessageCodec {
    /**
     * On encode the limit includes the trailing newline. Decode receives a line already stripped
     * of it and accepts up to the same count.
     */
    const val MAXIMUM_BYTES: Int = 4096

    /** The message as one newline-terminated line, or null when it would exceed the limit. */
    fun encode(message: DeviceMessage): ByteArray? {
        // Each encoded message carries the wire version under v, which decode requires.
        val json = buildJsonObject {
            put("v", DeviceAudio.WIRE_VERSION)
            // buildJsonObject is inline, so the return null in the else branch leaves encode
            // itself: a DeviceMessage subclass not listed here encodes to null.
            when (message) {
                is DeviceMessage.Present -> {
                    put("type", "present"); put("request_id", message.requestId)
                    put("text", message.text); put("ttl_ms", message.ttlMilliseconds)
                }
                is DeviceMessage.Answer -> {
                    put("type", "answer"); put("request_id", message.requestId); put("choice", message.choice.wireValue)
                }
                is DeviceMessage.Resolved -> {
                    put("type", "resolved"); put("request_id", message.requestId); put("reason", message.reason.wireValue)
                }
                is DeviceMessage.Status -> {
                    put("type", "status")
                    putJsonArray("slots") {
                        message.slots.forEach { slot ->
                            addJsonObject {
                                put("slot", slot.slot); put("state", slot.state.wireValue)
                                // A null label is left out rather than written as null, and decode
                                // reads its absence back as null.
                                slot.label?.let { put("label", it) }
                            }
                        }
                    }
                }
                is DeviceMessage.AudioConfig -> {
                    // Unsigned values go out through toLong, which keeps them non-negative: an
                    // epoch of 4_000_000_000u is written as 4000000000, not as a negative Int.
                    put("type", "audio_config"); put("epoch", message.epoch.toLong())
                    // The format fields are fixed constants, the ones
                    // DeviceInfo.supportsDeviceAudioV1 checks. Decode reads only the epoch back
                    // from audio_config.
                    put("codec", "ima-adpcm"); put("sample_rate", DeviceAudio.SAMPLE_RATE)
                    put("channels", 1); put("frame_ms", DeviceAudio.FRAME_MILLISECONDS)
                }
                is DeviceMessage.AudioBegin -> {
                    put("type", "audio_begin"); putStream(message.epoch, message.streamId)
                }
                is DeviceMessage.AudioEnd -> {
                    put("type", "audio_end"); putStream(message.epoch, message.streamId)
                    put("last_sequence", message.lastSequence.toLong()); put("sample_count", message.sampleCount)
                    // The reason is always written, even SUBMITTED. Decode falls back to SUBMITTED
                    // only when reason is missing or not a string.
                    put("reason", message.reason.wireValue)
                }
                is DeviceMessage.AudioCancel -> {
                    put("type", "audio_cancel"); putStream(message.epoch, message.streamId)
                    put("reason", message.reason.wireValue)
                }
                is DeviceMessage.AudioCredit -> {
                    put("type", "audio_credit"); putStream(message.epoch, message.streamId)
                    put("sequence", message.sequence.toLong()); put("frames", message.frames.toLong())
                }
                is DeviceMessage.AudioStatus -> {
                    put("type", "audio_status"); put("epoch", message.epoch.toLong())
                    // Without a stream the key is left out, and decode maps its absence back to
                    // null.
                    message.streamId?.let { put("stream_id", it.toLong()) }
                    put("state", message.state.wireValue)
                }
                else -> return null
            }
        }
        // JsonObject.toString gives compact JSON with any newline inside a string escaped, so the
        // appended newline is the only raw one in the line.
        val line = (json.toString() + "\n").encodeToByteArray()
        // The check counts the newline too: 4096 bytes of JSON make a 4097-byte line and give
        // null, which callers must handle.
        return line.takeIf { it.size <= MAXIMUM_BYTES }
    }

    /** One line without its newline; null when it is not a message this host knows. */
    fun decode(line: ByteArray): DeviceMessage? {
        if (line.isEmpty() || line.size > MAXIMUM_BYTES) return null
        // Strict decoding turns a malformed UTF-8 sequence into null instead of replacement
        // characters.
        val text = runCatching { line.decodeToString(throwOnInvalidSequence = true) }.getOrNull() ?: return null
        // Repeated keys are refused because the parsed object would keep only one of them.
        if (!JsonValidation.hasUniqueObjectKeys(text)) return null
        val json = runCatching { Json.parseToJsonElement(text) as? JsonObject }.getOrNull() ?: return null
        // A missing v fails here, as does a string such as "1" or any other number, because long
        // reads only non-string numbers.
        if (json.long("v") != DeviceAudio.WIRE_VERSION.toLong()) return null
        // In the dispatch, missing fields (!!), out-of-range values (require), bad casts and
        // unknown enum values throw, and all of them become null here.
        return runCatching { decode(json) }.getOrNull()
    }

    /**
     * A missing or non-string type falls to else and gives null, as does any type this host does
     * not know.
     */
    private fun decode(json: JsonObject): DeviceMessage? = when (json.string("type")) {
        "present" -> DeviceMessage.Present(json.string("request_id")!!, json.string("text")!!, json.long("ttl_ms")!!.toInt())
        "answer" -> DeviceMessage.Answer(json.string("request_id")!!, DeviceChoice.entries.first { it.wireValue == json.string("choice") })
        "resolved" -> DeviceMessage.Resolved(
            json.string("request_id")!!,
            DeviceResolutionReason.entries.first { it.wireValue == json.string("reason") },
        )
        "status" -> DeviceMessage.Status((json["slots"] as JsonArray).map {
            // A slot that is not an object fails the whole message, while label is optional.
            val slot = it as JsonObject
            DeviceAgentStatus(
                slot.long("slot")!!.toInt(),
                DeviceAgentState.entries.first { state -> state.wireValue == slot.string("state") },
                slot.string("label"),
            )
        })
        "audio_config" -> DeviceMessage.AudioConfig(json.u32("epoch"))
        "audio_begin" -> DeviceMessage.AudioBegin(json.u32("epoch"), json.u32("stream_id"))
        "audio_end" -> DeviceMessage.AudioEnd(
            json.u32("epoch"), json.u32("stream_id"), json.u32("last_sequence"),
            json.long("sample_count")!!.toInt().also { require(it in 0..DeviceAudio.MAXIMUM_SAMPLES) },
            json.string("reason")?.let { reason -> DeviceAudioEndReason.entries.first { it.wireValue == reason } }
                ?: DeviceAudioEndReason.SUBMITTED,
        )
        "audio_cancel" -> DeviceMessage.AudioCancel(
            json.u32("epoch"), json.u32("stream_id"),
            DeviceAudioCancelReason.entries.first { it.wireValue == json.string("reason") },
        )
        "audio_credit" -> DeviceMessage.AudioCredit(json.u32("epoch"), json.u32("stream_id"), json.u32("sequence"), json.u32("frames"))
        "audio_status" -> DeviceMessage.AudioStatus(
            json.u32("epoch"),
            json["stream_id"]?.let { json.u32("stream_id") },
            DeviceAudioState.entries.first { it.wireValue == json.string("state") },
        )
        else -> null
    }

    private fun kotlinx.serialization.json.JsonObjectBuilder.putStream(epoch: UInt, streamId: UInt) {
        put("epoch", epoch.toLong()); put("stream_id", streamId.toLong())
    }

    /**
     * Only JSON strings are read; numbers, booleans and null give null.
     */
    private fun JsonObject.string(key: String): String? =
        (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

    /**
     * Only non-string numbers are read, so "5" gives null.
     */
    private fun JsonObject.long(key: String): Long? =
        (this[key] as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull

    /** An unsigned 32-bit field; a missing, negative or larger value fails the whole message. */
    private fun JsonObject.u32(key: String): UInt =
        long(key)!!.also { require(it in 0..0xFFFF_FFFFL) }.toUInt()
}
