/*
 * Validates a JSON transport description and uses it to frame packets. decode checks every
 * object's exact key set, the value ranges and the channel properties, and it builds one channel
 * per LogicalChannel with distinct opcodes. Any failure throws TransportDescriptorException with
 * MALFORMED or INVALID_CHANNEL. encodeDownlink and decodeUplink rely on that map: downlink
 * prepends a WRITE channel's opcode byte, and uplink finds the NOTIFY channel from the first byte
 * and removes it.
 */
package ai.quanemex.devices

import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull

/**
 * When built by decode, channels has an entry for every LogicalChannel, and maximumPayloadBytes
 * limits only the payload, not the opcode byte.
 */
data class TransportDescriptor(
    val version: Int,
    val integrationId: String,
    val displayName: String,
    val serviceUuid: UUID,
    val maximumPayloadBytes: Int,
    val channels: Map<LogicalChannel, TransportChannel>,
    val requirements: TransportRequirements,
) {
    // Prefixes the payload with the opcode of a writable channel.
    fun encodeDownlink(channel: LogicalChannel, payload: ByteArray): ByteArray {
        // Only WRITE channels carry downlink, so an absent or NOTIFY channel is INVALID_CHANNEL.
        val descriptor = channels[channel]?.takeIf { it.property == LogicalProperty.WRITE }
            ?: throw TransportDescriptorException(TransportDescriptorError.INVALID_CHANNEL)
        // The framed result can be one byte longer than the limit, for example 512 bytes when the
        // limit is 511.
        if (payload.size > maximumPayloadBytes) {
            throw TransportDescriptorException(TransportDescriptorError.PAYLOAD_TOO_LARGE)
        }
        // Opcodes above 127 wrap to a negative byte (200 becomes -56), and decodeUplink masks them
        // back.
        return byteArrayOf(descriptor.opcode.toByte()) + payload
    }

    // Resolves the leading opcode byte to a notifying channel and strips it from the payload.
    fun decodeUplink(packet: ByteArray): TunnelPacket {
        // The 0xff mask undoes sign extension, so byte -56 reads as 200; an empty packet has no
        // opcode and is rejected.
        val opcode = packet.firstOrNull()?.toInt()?.and(0xff)
            ?: throw TransportDescriptorException(TransportDescriptorError.INVALID_CHANNEL)
        if (packet.size - 1 > maximumPayloadBytes) {
            throw TransportDescriptorException(TransportDescriptorError.PAYLOAD_TOO_LARGE)
        }
        // decode keeps opcodes unique, so at most one NOTIFY channel can match, and an opcode that
        // belongs to a WRITE channel is rejected.
        val entry = channels.entries.firstOrNull {
            it.value.property == LogicalProperty.NOTIFY && it.value.opcode == opcode
        } ?: throw TransportDescriptorException(TransportDescriptorError.INVALID_CHANNEL)
        // A packet holding only the opcode byte yields an empty payload.
        return TunnelPacket(entry.key, packet.copyOfRange(1, packet.size))
    }

    companion object {
        private val json = Json { ignoreUnknownKeys = false; isLenient = false }
        /**
         * Requires at least two dot-separated labels, each 1 to 32 characters that start with a
         * lowercase letter or digit.
         */
        private val integrationIdPattern = Regex("[a-z0-9][a-z0-9-]{0,31}(?:\\.[a-z0-9][a-z0-9-]{0,31})+")

        fun decode(data: ByteArray): TransportDescriptor {
            val text = runCatching { data.decodeToString(throwOnInvalidSequence = true) }.getOrNull()
            // Invalid UTF-8 and duplicate object keys are rejected before JSON parsing.
            if (data.size > 8192 || text == null || !JsonValidation.hasUniqueObjectKeys(text)) malformed()
            val root = runCatching { json.parseToJsonElement(text) as JsonObject }.getOrNull() ?: malformed()
            // The key set must match exactly, so an extra or a missing key is MALFORMED.
            if (root.keys != setOf("version", "integration_id", "display_name", "discovery", "envelope", "channels", "requirements")) malformed()
            if (root.int("version") != 1) malformed()
            val integration = root.string("integration_id")?.takeIf(integrationIdPattern::matches) ?: malformed()
            val displayName = root.string("display_name")?.takeIf { it.isValidText(64) } ?: malformed()
            val discovery = root.obj("discovery")
            if (discovery.keys != setOf("service_uuid")) malformed()
            val serviceUuid = runCatching { UUID.fromString(discovery.string("service_uuid")) }.getOrNull() ?: malformed()
            val envelope = root.obj("envelope")
            if (envelope.keys != setOf("strategy", "max_payload_bytes") || envelope.string("strategy") != "opcode-prefix-v1") malformed()
            val maximumPayload = envelope.int("max_payload_bytes")?.takeIf { it in 1..511 } ?: malformed()
            val channelsJson = root.obj("channels")
            // The key set must equal the wire values of all channels, with none extra or missing.
            if (channelsJson.keys != LogicalChannel.entries.map { it.wireValue }.toSet()) malformed()
            val requirements = root.obj("requirements")
            // bonded and encrypted must be the literal JSON true, which is why
            // TransportRequirements is always built with true.
            if (requirements.keys != setOf("bonded", "encrypted", "min_att_payload") ||
                requirements.boolean("bonded") != true || requirements.boolean("encrypted") != true) malformed()
            val minimumAtt = requirements.int("min_att_payload")?.takeIf { it in 64..512 } ?: malformed()

            // Opcodes must be unique across all channels.
            val opcodes = mutableSetOf<Int>()
            // Channels are visited in enum order, and opcodes.add returns false for a repeat, so
            // the second channel with a duplicate opcode fails.
            val channels = LogicalChannel.entries.associateWith { channel ->
                val item = channelsJson[channel.wireValue] as? JsonObject ?: invalidChannel()
                if (item.keys != setOf("characteristic_uuid", "property", "opcode")) invalidChannel()
                val uuid = runCatching { UUID.fromString(item.string("characteristic_uuid")) }.getOrNull() ?: invalidChannel()
                val property = LogicalProperty.entries.firstOrNull { it.wireValue == item.string("property") } ?: invalidChannel()
                if (property != expectedProperty(channel)) invalidChannel()
                val opcode = item.int("opcode")?.takeIf { it in 0..255 && opcodes.add(it) } ?: invalidChannel()
                TransportChannel(uuid, property, opcode)
            }
            return TransportDescriptor(
                version = 1, integrationId = integration, displayName = displayName, serviceUuid = serviceUuid,
                maximumPayloadBytes = maximumPayload, channels = channels,
                requirements = TransportRequirements(true, true, minimumAtt),
            )
        }

        private fun expectedProperty(channel: LogicalChannel): LogicalProperty = when (channel) {
            LogicalChannel.CONTROL_DOWN, LogicalChannel.FLOW_DOWN -> LogicalProperty.WRITE
            LogicalChannel.CONTROL_UP, LogicalChannel.AUDIO_UP -> LogicalProperty.NOTIFY
        }

        /**
         * The limit counts UTF-8 bytes, not characters: 32 two-byte characters pass at 64 bytes,
         * and control characters and DEL fail.
         */
        private fun String.isValidText(maximumBytes: Int): Boolean =
            isNotEmpty() && encodeToByteArray().size <= maximumBytes && none { it.code < 0x20 || it.code == 0x7f }

        private fun malformed(): Nothing = throw TransportDescriptorException(TransportDescriptorError.MALFORMED)
        private fun invalidChannel(): Nothing = throw TransportDescriptorException(TransportDescriptorError.INVALID_CHANNEL)
        /**
         * Only quoted values count as strings, while int and boolean accept only unquoted ones, so
         * "1" is not read as a number.
         */
        private fun JsonObject.string(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
        private fun JsonObject.int(key: String): Int? = (this[key] as? JsonPrimitive)?.takeIf { !it.isString }?.intOrNull
        private fun JsonObject.boolean(key: String): Boolean? = (this[key] as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull
        private fun JsonObject.obj(key: String): JsonObject = this[key] as? JsonObject ?: malformed()
    }
}
