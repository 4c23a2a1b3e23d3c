/*
 * Converts clipboard frames to bounded JSON bytes and back. frames splits one clipboard content
 * into an offer followed by its chunks in index order. encode writes each frame as a JSON object
 * keyed by its type. decode checks the length, parses the object, then validates sizes, counts,
 * the hash format and change ids before it builds a frame. Limits come from RemoteClipboardPolicy
 * and parsing helpers from RemoteWireJson, so encode and decode apply the same bounds.
 */
package com.belmevo.app.ui.remote

import com.google.gson.JsonObject
import java.util.Base64

/**
 * Wire form of the "clipboard" data channel: one UTF-8 JSON object per message, told apart by
 * "type" (hello, offer, chunk, result, skipped). Chunk bytes travel as base64 in "data". Every
 * frame is at most [RemoteClipboardPolicy.MAX_FRAME_BYTES]; anything malformed throws
 * [RemoteWireException].
 */
object RemoteClipboardCodec {
    /**
     * Matches exactly 64 lowercase hex digits, the length of a hex SHA-256 digest; uppercase
     * digits fail.
     */
    private val sha256Pattern = Regex("[0-9a-f]{64}")

    /** The offer and the chunks that carry [content] as change [changeId]. */
    fun frames(content: RemoteClipboardContent, changeId: String): List<RemoteClipboardFrame> {
        // Chunk i covers bytes from i × CHUNK_BYTES up to the next boundary or the end of the
        // data, so only the last chunk can be shorter.
        val count = RemoteClipboardPolicy.chunkCount(content.data.size)
        val offer = RemoteClipboardFrame.Offer(
            RemoteClipboardMetadata(changeId, content.uniformType, content.data.size.toLong(), content.sha256),
            count,
        )
        return listOf(offer) + (0 until count).map { index ->
            val start = index * RemoteClipboardPolicy.CHUNK_BYTES
            val end = minOf(content.data.size, start + RemoteClipboardPolicy.CHUNK_BYTES)
            // copyOfRange makes a new array, so the chunks don't share storage with content.data.
            RemoteClipboardFrame.Chunk(changeId, index, content.data.copyOfRange(start, end))
        }
    }

    fun encode(frame: RemoteClipboardFrame): ByteArray {
        val value = JsonObject()
        when (frame) {
            is RemoteClipboardFrame.Hello -> value.apply {
                addProperty("type", "hello")
                addProperty("version", frame.hello.version)
                addProperty("enabled", frame.hello.enabled)
                addProperty("maxTextBytes", frame.hello.maxTextBytes)
                addProperty("maxImageBytes", frame.hello.maxImageBytes)
            }
            is RemoteClipboardFrame.Offer -> value.apply {
                addProperty("type", "offer")
                addProperty("changeId", frame.metadata.changeId)
                addProperty("uniformType", frame.metadata.uniformType)
                addProperty("byteCount", frame.metadata.byteCount)
                addProperty("sha256", frame.metadata.sha256)
                addProperty("chunkCount", frame.chunkCount)
            }
            is RemoteClipboardFrame.Chunk -> value.apply {
                addProperty("type", "chunk")
                addProperty("changeId", frame.changeId)
                addProperty("index", frame.index)
                addProperty("data", Base64.getEncoder().encodeToString(frame.data))
            }
            is RemoteClipboardFrame.Result -> value.apply {
                addProperty("type", "result")
                addProperty("changeId", frame.changeId)
                addProperty("applied", frame.applied)
                // The reason key is left out when it is null, and decode reads it back as optional
                // text.
                frame.reason?.let { addProperty("reason", it.raw) }
            }
            is RemoteClipboardFrame.Skipped -> value.apply {
                addProperty("type", "skipped")
                addProperty("uniformType", frame.uniformType)
                addProperty("byteCount", frame.byteCount)
                addProperty("reason", frame.reason.raw)
            }
        }
        // The size limit is checked on the serialized UTF-8 bytes, after base64 and JSON quoting,
        // because that is what crosses the channel.
        val bytes = value.toString().toByteArray(Charsets.UTF_8)
        RemoteWireJson.bounded(bytes.size <= RemoteClipboardPolicy.MAX_FRAME_BYTES)
        return bytes
    }

    fun decode(bytes: ByteArray): RemoteClipboardFrame {
        val json = RemoteWireJson
        // The length is checked before parsing, so oversized input is never parsed.
        json.bounded(bytes.size <= RemoteClipboardPolicy.MAX_FRAME_BYTES)
        val value = json.parse(String(bytes, Charsets.UTF_8))
        return when (json.text(value, "type")) {
            "hello" -> RemoteClipboardFrame.Hello(
                RemoteClipboardHello(
                    enabled = json.boolean(value, "enabled"),
                    version = size(json.number(value, "version")),
                    maxTextBytes = size(json.number(value, "maxTextBytes")),
                    maxImageBytes = size(json.number(value, "maxImageBytes")),
                ),
            )
            "offer" -> {
                val byteCount = json.number(value, "byteCount")
                val chunkCount = json.number(value, "chunkCount")
                val sha256 = json.text(value, "sha256")
                // byteCount must be at least 1, so an empty clipboard can't be offered. Because &&
                // stops at the first failure, chunkCount is computed only once byteCount is in
                // range, so toInt never sees a huge value. chunkCount must equal the policy's
                // count, so both sides agree on the number of chunks.
                json.requireWire(
                    byteCount in 1..RemoteClipboardPolicy.MAX_IMAGE_BYTES &&
                        chunkCount == RemoteClipboardPolicy.chunkCount(byteCount.toInt()).toLong() &&
                        sha256Pattern.matches(sha256),
                )
                RemoteClipboardFrame.Offer(
                    RemoteClipboardMetadata(changeId(json.text(value, "changeId")), json.text(value, "uniformType"), byteCount, sha256),
                    chunkCount.toInt(),
                )
            }
            "chunk" -> {
                // A malformed base64 string raises IllegalArgumentException, which is turned into
                // the wire error.
                val data = try {
                    Base64.getDecoder().decode(json.text(value, "data"))
                } catch (_: IllegalArgumentException) {
                    json.invalid()
                }
                // A chunk may be shorter than CHUNK_BYTES, as the last one usually is, but never
                // longer.
                json.requireWire(data.size <= RemoteClipboardPolicy.CHUNK_BYTES)
                RemoteClipboardFrame.Chunk(changeId(json.text(value, "changeId")), size(json.number(value, "index")), data)
            }
            "result" -> RemoteClipboardFrame.Result(
                changeId(json.text(value, "changeId")),
                json.boolean(value, "applied"),
                json.optionalText(value, "reason")?.let(RemoteClipboardReason::parse),
            )
            "skipped" -> RemoteClipboardFrame.Skipped(
                json.text(value, "uniformType"),
                size(json.number(value, "byteCount")),
                RemoteClipboardReason.parse(json.text(value, "reason")),
            )
            else -> json.invalid()
        }
    }

    /**
     * Narrows a wire number to Int. For example, -1 and 2147483648 are rejected, while 0 is
     * accepted.
     */
    private fun size(value: Long): Int {
        RemoteWireJson.requireWire(value in 0..Int.MAX_VALUE)
        return value.toInt()
    }

    private fun changeId(value: String): String {
        // Change ids must be 1 to 64 characters; the empty string is rejected.
        RemoteWireJson.requireWire(value.isNotEmpty() && value.length <= 64)
        return value
    }
}
