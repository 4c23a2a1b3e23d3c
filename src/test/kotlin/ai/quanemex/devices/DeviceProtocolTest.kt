/*
 * Tests the device control protocol end to end. JSON-line messages round-trip through
 * DeviceMessageCodec, and malformed or unknown lines decode to null. DeviceLineDecoder buffers
 * partial pushes and skips overlong lines. DeviceInfoCodec requires wire version 1 and derives its
 * profile support flags. JsonValidation checks key uniqueness object by object, and
 * LogicalPacketRouter maps logical channels to opcode-prefixed packets on a compatibility link.
 */
package ai.quanemex.devices

import java.util.UUID
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DeviceProtocolTest {
    /**
     * The trailing newline is the terminator DeviceLineDecoder splits on.
     */
    private fun line(text: String) = (text + "\n").encodeToByteArray()

    @Test
    fun controlMessagesRoundTripAsSingleJsonLines() {
        // One message of each kind. 4_000_000_000u is above the signed 32-bit maximum of
        // 2,147,483,647, so the unsigned field has to survive the full range.
        val messages = listOf(
            DeviceMessage.Present("r1", "Allow edit?", 60_000),
            DeviceMessage.Answer("r1", DeviceChoice.DENY),
            DeviceMessage.Resolved("r1", DeviceResolutionReason.EXPIRED),
            DeviceMessage.Status(listOf(DeviceAgentStatus(1, DeviceAgentState.NEEDS_INPUT, "cc"))),
            DeviceMessage.AudioEnd(7u, 4_000_000_000u, 9u, 3200, DeviceAudioEndReason.MAXIMUM_DURATION),
            DeviceMessage.AudioCredit(7u, 2u, 9u, 1u),
            DeviceMessage.AudioStatus(7u, null, DeviceAudioState.READY),
        )
        for (message in messages) {
            // Every encoded message ends in a newline, and decode is handed the bytes without it.
            val bytes = DeviceMessageCodec.encode(message)!!
            assertEquals('\n'.code.toByte(), bytes.last())
            assertEquals(message, DeviceMessageCodec.decode(bytes.copyOf(bytes.size - 1)))
        }
        // Far too long for one message.
        assertNull(DeviceMessageCodec.encode(DeviceMessage.Present("r", "x".repeat(5000), 1)))
    }

    @Test
    fun malformedLinesDecodeToNothing() {
        fun decode(text: String) = DeviceMessageCodec.decode(text.encodeToByteArray())
        // A repeated key is refused, not resolved by taking the first or last value.
        assertNull(decode("""{"v":1,"type":"answer","request_id":"a","request_id":"b","choice":"allow"}"""))
        // Only version 1 is accepted.
        assertNull(decode("""{"v":2,"type":"answer","request_id":"a","choice":"allow"}"""))
        // An unknown enum value rejects the whole message.
        assertNull(decode("""{"v":1,"type":"answer","request_id":"a","choice":"maybe"}"""))
        // A negative number cannot fill an unsigned field.
        assertNull(decode("""{"v":1,"type":"audio_begin","epoch":-1,"stream_id":1}"""))
        // An unknown message type yields null instead of an error.
        assertNull(decode("""{"v":1,"type":"gesture","value":"press"}"""))
        assertNull(decode("not json"))
        // The same shape as the rejected audio_begin, with valid values, decodes normally.
        assertEquals(
            DeviceMessage.AudioBegin(1u, 2u),
            decode("""{"v":1,"type":"audio_begin","epoch":1,"stream_id":2}"""),
        )
    }

    @Test
    fun lineDecoderJoinsPiecesAndDropsOverlongLines() {
        // The decoder keeps unterminated bytes between push calls.
        val decoder = DeviceLineDecoder()
        val answer = line("""{"v":1,"type":"answer","request_id":"r9","choice":"allow"}""")
        // The first 10 bytes hold no newline, so nothing is emitted yet.
        assertTrue(decoder.push(answer.copyOfRange(0, 10)).isEmpty())
        assertEquals(
            listOf(DeviceMessage.Answer("r9", DeviceChoice.ALLOW)),
            decoder.push(answer.copyOfRange(10, answer.size)),
        )
        // A CRLF line, then a line far over the limit, then a good line in the same push.
        val crlf = """{"v":1,"type":"audio_begin","epoch":3,"stream_id":4}""" + "\r\n"
        // The overlong line is dropped in full, and decoding resumes after its newline. The CRLF
        // line before it still decodes, so a trailing carriage return is tolerated.
        val long = "x".repeat(DeviceMessageCodec.MAXIMUM_BYTES + 10) + "\n"
        assertEquals(
            listOf(DeviceMessage.AudioBegin(3u, 4u), DeviceMessage.Answer("r9", DeviceChoice.ALLOW)),
            decoder.push(crlf.encodeToByteArray() + long.encodeToByteArray() + answer),
        )
    }

    @Test
    fun deviceInfoNeedsWireVersionOneAndDeclaresItsProfiles() {
        // A random id shows the identity is actually parsed from the text.
        val id = UUID.randomUUID()
        val info = DeviceInfoCodec.decode(
            """{"spec":"device/1","wire_versions":[1],"model":"K1","firmware_version":"1.0","max_message_bytes":512,
              "profiles":["approval/1","status/1","device-audio/1"],"identity":{"device_id":"$id"},
              "capabilities":{"status_slots":3,"battery_service":true,"audio":{"source":"mic","codecs":["ima-adpcm"],
              "sample_rates":[16000],"channels":1,"frame_ms":[20],"max_duration_ms":120000}},
              "vendor":{"namespace":"com.example","facts":[{"key":"k","label":"L","value":"v"}]}}""".encodeToByteArray(),
        )!!
        assertEquals(id, info.identity.deviceId)
        // Both flags hold for the listed profiles with mono 16000 Hz ima-adpcm audio.
        assertTrue(info.supportsStatusV1 && info.supportsDeviceAudioV1)
        assertEquals("v", info.vendor!!.facts.single().value)
        // Stereo audio is not device audio v1; another wire version is not understood at all.
        val stereo = DeviceInfoCodec.decode(
            """{"spec":"s","wire_versions":[1],"model":"m","firmware_version":"f","max_message_bytes":512,
              "profiles":["device-audio/1"],"capabilities":{"audio":{"source":"mic","codecs":["ima-adpcm"],
              "sample_rates":[16000],"channels":2,"frame_ms":[20],"max_duration_ms":1000}}}""".encodeToByteArray(),
        )!!
        // The info still decodes; only the audio flag is false, even though the profile is
        // declared.
        assertFalse(stereo.supportsDeviceAudioV1)
        // With only wire version 2 offered, decode returns null.
        assertNull(DeviceInfoCodec.decode("""{"spec":"s","wire_versions":[2],"model":"m","firmware_version":"f","max_message_bytes":512}""".encodeToByteArray()))
    }

    @Test
    fun jsonKeysAreUniqueOnlyPerObject() {
        // Key "a" may repeat across nested objects and array elements. The quoted "a": inside a
        // string value is not taken for a key.
        assertTrue(JsonValidation.hasUniqueObjectKeys("""{"a":{"a":1},"b":[{"a":1},{"a":2}],"s":"\"a\":"}"""))
        assertFalse(JsonValidation.hasUniqueObjectKeys("""{"a":1,"\u0061":2}"""))
        // A duplicate inside an object nested in an array is still caught, past an empty object
        // between the two keys.
        assertFalse(JsonValidation.hasUniqueObjectKeys("""[{"x":1,"y":{},"x":2}]"""))
    }

    @Test
    fun compatibilityLinkFramesByOpcode() {
        // Two characteristics are each shared by two channels: opcodes 1 and 4 on the write one, 2
        // and 3 on the notify one.
        val descriptor = TransportDescriptor.decode(
            """{"version":1,"integration_id":"com.example.pad","display_name":"Pad",
              "discovery":{"service_uuid":"0000aaaa-0000-1000-8000-00805f9b34fb"},
              "envelope":{"strategy":"opcode-prefix-v1","max_payload_bytes":100},
              "channels":{"control_down":{"characteristic_uuid":"0000aaa1-0000-1000-8000-00805f9b34fb","property":"write","opcode":1},
                "control_up":{"characteristic_uuid":"0000aaa2-0000-1000-8000-00805f9b34fb","property":"notify","opcode":2},
                "audio_up":{"characteristic_uuid":"0000aaa2-0000-1000-8000-00805f9b34fb","property":"notify","opcode":3},
                "flow_down":{"characteristic_uuid":"0000aaa1-0000-1000-8000-00805f9b34fb","property":"write","opcode":4}},
              "requirements":{"bonded":true,"encrypted":true,"min_att_payload":64}}""".encodeToByteArray(),
        )
        // With the 185 given here, one opcode byte leaves 184, above the descriptor's cap of 100.
        val router = LogicalPacketRouter(LogicalLink.Compatibility(descriptor), 185)
        // FLOW_DOWN's opcode 4 is prepended to the payload.
        assertArrayEquals(byteArrayOf(4, 9), router.encodeDownlink(LogicalChannel.FLOW_DOWN, byteArrayOf(9)))
        // A leading 3 selects AUDIO_UP and is stripped from the payload.
        assertEquals(TunnelPacket(LogicalChannel.AUDIO_UP, byteArrayOf(7)), router.decodeUplink(byteArrayOf(3, 7), null))
        // One byte of each ATT payload goes to the opcode, and the descriptor caps payloads at 100.
        assertEquals(100, router.maximumLogicalAudioPacketBytes)
    }
}
