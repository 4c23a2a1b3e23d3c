/*
 * Reads and writes signal envelopes that carry delivery ids. Each reader bounds and parses raw
 * JSON through envelope, then reads typed fields inside runCatching, so any failure yields null.
 * Receipts are capped at 2,048 and all other envelopes at MAXIMUM_ENVELOPE. description is the
 * only writer, and it stamps a deliveryId onto a decoded description.
 */
package com.belmevo.app.ui.remote

import com.google.gson.JsonObject
import java.util.UUID

object RemoteSignalDelivery {
    /**
     * Equals 1,049,600 and is used by identifier, kind and description.
     */
    private const val MAXIMUM_ENVELOPE = 1_048_576 + 1_024
    private val uuidPattern =
        Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}")

    /**
     * Requires the full 8-4-4-4-12 hex form, so malformed ids give null.
     */
    private fun uuid(value: String?): UUID? =
        value?.takeIf { uuidPattern.matches(it) }?.let(UUID::fromString)

    private fun envelope(raw: String, maximum: Int): JsonObject? {
        // The character count rejects oversized input before bytes are counted or the text is
        // parsed.
        if (raw.length > maximum) return null
        if (RemoteWireJson.bytes(raw) > maximum) return null
        return runCatching { RemoteWireJson.parse(raw) }.getOrNull()
    }

    fun receipt(raw: String): RemoteSignalReceipt? = runCatching {
        val object_ = envelope(raw, 2_048) ?: return null
        val version = RemoteWireJson.obj(object_, "protocolVersion")
        if (RemoteWireJson.number(version, "major") != 1L) return null
        // The minor version must be present, but any value is accepted.
        RemoteWireJson.number(version, "minor")
        val deliveryId = RemoteWireJson.optionalText(object_, "deliveryId")
        // An accepted receipt needs a well-formed deliveryId, and a ready receipt must have none,
        // so a ready receipt with an id gives null.
        when (RemoteWireJson.text(object_, "type")) {
            "signalDeliveryReceipt" -> uuid(deliveryId)?.let(RemoteSignalReceipt::Accepted)
            "signalDeliveryReady" -> if (deliveryId == null) RemoteSignalReceipt.Ready else null
            else -> null
        }
    }.getOrNull()

    fun identifier(raw: String): UUID? = runCatching {
        val object_ = envelope(raw, MAXIMUM_ENVELOPE) ?: return null
        // Only description and receipt envelopes yield an id.
        when (RemoteWireJson.text(object_, "type")) {
            "description", "signalDeliveryReceipt" -> uuid(RemoteWireJson.optionalText(object_, "deliveryId"))
            else -> null
        }
    }.getOrNull()

    fun kind(raw: String): String? = runCatching {
        val object_ = envelope(raw, MAXIMUM_ENVELOPE) ?: return null
        // Descriptions map to offer or answer by descriptionType, and anything else becomes
        // unsupported. Listed types are returned unchanged, and unknown types give null.
        when (val type = RemoteWireJson.text(object_, "type")) {
            "description" -> when (RemoteWireJson.optionalText(object_, "descriptionType")) {
                "offer" -> "description.offer"
                "answer" -> "description.answer"
                else -> "unsupported"
            }

            "candidate", "close", "controlReady", "controlReadyRequest",
            "iceServers", "join", "leave", "natPunch", "path", "restartRequest",
            "roomReady", "session_offered", "signalDeliveryReady",
            "signalDeliveryReceipt" -> type
            else -> null
        }
    }.getOrNull()

    fun observation(raw: String): Map<String, String> {
        // Stats come only from envelopes that pass as receipts.
        if (receipt(raw) == null) return emptyMap()
        return buildMap {
            val object_ = envelope(raw, 2_048) ?: return@buildMap
            listOf(
                "serverReceivedAtMs",
                "serverProcessingMs",
                "serverSocketReceivedAtMs",
                "serverQueueMs",
                "serverPendingMessages",
                "serverPendingBytes",
                "forwardEnqueued",
                "serverBuffered"
            ).forEach { key ->
                val value = object_[key] ?: return@forEach
                if (!value.isJsonPrimitive) return@forEach
                // Booleans become 1 or 0. Numbers keep their wire text if they are finite and
                // within 0 to 1e18, so 12.5 stays 12.5 and -3 is dropped.
                if (value.asJsonPrimitive.isBoolean) {
                    put(key, if (value.asBoolean) "1" else "0")
                    return@forEach
                }
                if (!value.asJsonPrimitive.isNumber) return@forEach
                val number = runCatching { value.asDouble }.getOrNull() ?: return@forEach
                if (!number.isFinite() || number !in 0.0..1_000_000_000_000_000.0) return@forEach
                put(key, value.asString)
            }
        }
    }

    fun description(raw: String, deliveryId: UUID): String {
        // Anything the codec does not decode as a description is rejected.
        if (RemoteSignalCodec.decode(raw) !is RemoteSignal.Description) {
            throw RemoteWireException("invalid_wire_value")
        }
        // Gson addProperty replaces any deliveryId already present, and the result is
        // canonicalized before the final size check through bounded.
        return RemoteWireJson.parse(raw)
            .apply { addProperty("deliveryId", deliveryId.toString()) }
            .let { RemoteWireJson.canonical(it).toString() }
            .also {
                RemoteWireJson.bounded(RemoteWireJson.bytes(it) <= MAXIMUM_ENVELOPE)
            }
    }
}
