/*
 * Defines the byte-level protocol the app uses to talk to the ring: UUIDs for the service, its
 * characteristics and the notification descriptor, builders that produce command frames, and
 * parsers that turn incoming payloads into typed values. Every command starts with an opcode byte,
 * and multi-byte fields are little-endian. Account and installation strings are never sent raw;
 * they are reduced to 16-byte SHA-256 prefixes. Parsers never throw for malformed input. They
 * return null on a wrong length, an out-of-range field or an unknown opcode. The health commands
 * and events reuse the regular layouts under other opcodes.
 */
package com.belmevo.app.ring

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.CodingErrorAction
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import java.util.zip.CRC32

object RingProtocol {
    val SERVICE: UUID = UUID.fromString("7a6e0100-8d1b-4c3a-9e57-0052494e4731")
    val CTRL: UUID = UUID.fromString("7a6e0101-8d1b-4c3a-9e57-0052494e4731")
    val EVT: UUID = UUID.fromString("7a6e0102-8d1b-4c3a-9e57-0052494e4731")
    val AUDIO: UUID = UUID.fromString("7a6e0103-8d1b-4c3a-9e57-0052494e4731")
    val INFO: UUID = UUID.fromString("7a6e0104-8d1b-4c3a-9e57-0052494e4731")
    val PAIRING: UUID = UUID.fromString("7a6e0105-8d1b-4c3a-9e57-0052494e4731")
    val HEALTH: UUID = UUID.fromString("7a6e0106-8d1b-4c3a-9e57-0052494e4731")
    val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    /**
     * Compared against the version reported in info frames and heartbeats; protocol 3 adds the
     * endpoint byte to Info and the R2 tail to heartbeats.
     */
    const val PROTOCOL_VERSION = 3
    /**
     * The limits below mirror the literals checked in parseAudio and have; changing one without
     * the other makes the builders and parsers disagree.
     */
    const val MAX_CHUNK_BYTES = 256
    const val MAX_RECORD_BYTES = 524_288
    const val MAX_CHUNKS = 2048
    const val MAX_HAVE_RANGES = 8

    enum class RecordState(val code: Int) {
        RECORDING(1), SEALED(2), ACKED(3), OVERWRITTEN(4), DAMAGED(5), UNKNOWN(0);
        /**
         * Any code the ring sends that is not listed maps to UNKNOWN instead of failing, so
         * manifests from newer firmware still parse.
         */
        companion object { fun of(code: Int): RecordState = entries.firstOrNull { it.code == code } ?: UNKNOWN }
    }

    enum class SealReason(val code: Int) {
        NONE(0), RELEASE(1), LIMIT_120S(2), CASE_CLOSED(3), MAINTENANCE(4), POWER_CRITICAL(5),
        STORAGE_FAIL(6), MIC_FAIL(7), INDICATOR_FAIL(8), POWER_LOSS(9), ROUTE_SWITCH(10),
        LINK_INTERRUPTED(11);
        /**
         * Only a user release or hitting the time limit counts as deliberate; every fault, power
         * or link reason is false.
         */
        val deliberate: Boolean get() = this == RELEASE || this == LIMIT_120S
        /**
         * Unrecognised reasons collapse to NONE, the same value as an explicit zero.
         */
        companion object { fun of(code: Int): SealReason = entries.firstOrNull { it.code == code } ?: NONE }
    }

    data class RouteSnapshot(val accountRev: Long, val phoneRouteRev: Long, val voiceRingRev: Long, val contextToken: Long, val unix: Long)
    data class AudioChunk(val id: RecordingId, val index: Long, val offset: Long, val data: ByteArray, val hash: Long) {
        /**
         * Both sides are unsigned 32-bit values held in a Long, because crc32 and the parser's u32
         * use the same representation; parseAudio does not check this, so callers must.
         */
        val valid: Boolean get() = crc32(data) == hash
    }
    class ChunkAssembler {
        /**
         * Packet reassembly is delegated entirely to RingAudioAssembler; this class adds no state
         * of its own.
         */
        private val parts = RingAudioAssembler()
        fun reset() = parts.reset()
        fun accept(packet: ByteArray): AudioChunk? = parts.receive(packet)
    }
    enum class Endpoint(val code: Int) { PHONE(1), MAC(2) }
    /**
     * endpoint is filled only for protocol 3 info frames; older frames always leave it null.
     */
    data class Info(val protocol: Int, val claimed: Boolean, val hardwareId: String, val endpoint: Endpoint? = null)
    data class R2Status(
            val batteryMV: Int?,
            val charging: Boolean,
            val full: Boolean,
            val externalPower: Boolean,
            val low: Boolean,
            val critical: Boolean,
            val storageFault: Boolean,
            val powerFault: Boolean,
            val opticalUnavailable: Boolean
    )
    data class SlotFrame(val request: Long, val revision: Long, val endpoint: Int, val selected: Int, val boundMask: Int, val flags: Int, val name: String)
    data class PointerReport(
            val request: Long,
            val state: Int,
            val phoneEnabled: Boolean,
            val calibrated: Boolean,
            val available: Boolean,
            val x: Int,
            val y: Int,
            val revision: Long
    ) {
        /**
         * The parser accepts states 0 to 10, but only 1 to 3 count as calibrating.
         */
        val calibrating: Boolean get() = state in 1..3
    }
    sealed interface Event {
        data class ManifestItem(val id: RecordingId, val state: RecordState, val reason: SealReason, val length: Long, val chunks: Long, val hash: Long, val startUnix: Long, val snapshot: RouteSnapshot): Event
        data class Sealed(val id: RecordingId, val length: Long, val chunks: Long, val hash: Long, val reason: SealReason, val snapshot: RouteSnapshot): Event
        data class ManifestEnd(val count: Int): Event
        data class Heartbeat(
                val bootId: Long,
                val seq: Long,
                val batteryPct: Int?,
                val charging: Boolean,
                val chargeDone: Boolean,
                val docked: Boolean,
                val freeSectors: Int,
                val pending: Int,
                val lightFault: Boolean,
                val motorFault: Boolean,
                val micFault: Boolean,
                val protocol: Int,
                val r2: R2Status? = null
        ): Event
        data class Slot(val frame: SlotFrame): Event
        data class Pointer(val report: PointerReport): Event
        data class Update(val frame: ByteArray): Event
    }

    private fun le(n: Int): ByteBuffer = ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN)
    /**
     * Reads four bytes at the current position as an unsigned value, so 0xFFFFFFFF becomes
     * 4294967295 rather than -1.
     */
    private fun ByteBuffer.u32(): Long = int.toUInt().toLong()

    // Slot name is capped at 32 UTF-8 bytes; control characters are dropped.
    @Throws(IOException::class)
    fun slotName(name: String, request: Long): ByteArray {
        val bytes = ByteArrayOutputStream()
        // Iterating by code point keeps surrogate pairs together, so a character is never split
        // across the 32-byte cap.
        for (codePoint in name.codePoints().toArray()) {
            if (Character.isISOControl(codePoint)) continue
            val encoded = String(Character.toChars(codePoint)).toByteArray(Charsets.UTF_8)
            // Stops at the first character that does not fit instead of skipping it, so "abc…"
            // never becomes a name with a gap.
            if (bytes.size() + encoded.size > 32) break
            bytes.write(encoded)
        }
        // A name made only of control characters, or an empty one, is sent as the fallback so the
        // frame never carries a zero-length name.
        if (bytes.size() == 0) bytes.write("Device".toByteArray(Charsets.UTF_8))
        // Layout is opcode, 4-byte request, 1-byte length, then the name; for "Ring" that is 6 + 4
        // = 10 bytes. A request of 0 is sent as 1.
        return le(6 + bytes.size()).put(0x34).putInt(request.takeIf { it != 0L }?.toInt() ?: 1)
                .put(bytes.size().toByte()).put(bytes.toByteArray()).array()
    }

    /**
     * 1 opcode byte plus five 4-byte fields gives 21; each Long keeps only its low 32 bits.
     */
    fun route(s: RouteSnapshot): ByteArray = le(21).put(0x01).putInt(s.accountRev.toInt()).putInt(s.phoneRouteRev.toInt()).putInt(s.voiceRingRev.toInt()).putInt(s.contextToken.toInt()).putInt(s.unix.toInt()).array()
    /**
     * 25 bytes: opcode, 16-byte id, 4-byte length and 4-byte hash, both truncated to 32 bits.
     */
    fun ack(id: RecordingId, length: Long, hash: Long): ByteArray = le(25).put(0x02).put(id.bytes).putInt(length.toInt()).putInt(hash.toInt()).array()
    fun have(id: RecordingId, ranges: List<Pair<Int, Int>>): ByteArray {
        // Ranges past the eighth are dropped silently, so callers must send the rest in a later
        // frame.
        val trimmed = ranges.take(MAX_HAVE_RANGES)
        // 18 bytes of header (opcode, id, count) plus 4 per range; two ranges give 26 bytes.
        // Offset and count are truncated to 16 bits each.
        val buffer = le(18 + trimmed.size * 4).put(0x03).put(id.bytes).put(trimmed.size.toByte())
        for ((offset, count) in trimmed) buffer.putShort(offset.toShort()).putShort(count.toShort())
        return buffer.array()
    }
    fun pulse(notificationId: Long): ByteArray = le(5).put(0x04).putInt(notificationId.toInt()).array()
    fun quiet(on: Boolean): ByteArray = byteArrayOf(0x05, if (on) 1 else 0)
    fun sync(): ByteArray = byteArrayOf(0x06)
    fun time(unix: Long): ByteArray = le(5).put(0x07).putInt(unix.toInt()).array()
    fun otaArm(on: Boolean): ByteArray = byteArrayOf(0x09, if (on) 1 else 0)
    fun bindDone(): ByteArray = byteArrayOf(0x0A)
    fun unbind(): ByteArray = byteArrayOf(0x0B)
    fun pointerGet(request: Long): ByteArray =
            le(5).put(0x26).putInt(request.toInt()).array()

    fun pointerEnable(request: Long, enabled: Boolean): ByteArray =
            le(6).put(0x27).putInt(request.toInt()).put(if (enabled) 1 else 0).array()

    fun pointerCalibrate(request: Long, start: Boolean): ByteArray =
            le(6).put(0x28).putInt(request.toInt()).put(if (start) 1 else 0).array()

    // UUID-shaped values are canonicalised before hashing so casing does not matter.
    fun identity(value: String): ByteArray {
        // Leading and trailing whitespace is removed first, and a UUID match is rewritten in
        // UUID.toString form, so " ABCDEF01-… " and "abcdef01-…" hash alike.
        val normalized =
                value.trim().let { current ->
                    if (current.matches(Regex("[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}"))) {
                        UUID.fromString(current).toString()
                    } else {
                        current
                    }
                }
        // Only the first 16 bytes of the digest are sent, matching the size of a RecordingId.
        return MessageDigest.getInstance("SHA-256")
                .digest(normalized.toByteArray(Charsets.UTF_8))
                .copyOf(16)
    }

    fun migrationCode(text: String): ByteArray? {
        // Hyphens and spaces are removed so the grouped form from newMigrationCode, typed with any
        // spacing, still reduces to 32 hex characters.
        val clean = text.filter { !it.isWhitespace() && it != '-' }
        if (clean.length != 32) return null
        // Parsing goes through RecordingId, and any exception it throws becomes null; a code whose
        // bytes are all zero is also refused.
        return runCatching { RecordingId(clean.lowercase()).bytes }.getOrNull()
                ?.takeIf { bytes -> bytes.any { it.toInt() != 0 } }
    }

    /**
     * Produces 16 random bytes as eight hyphen-joined groups of four upper-case hex digits (39
     * characters), which migrationCode accepts after stripping hyphens and lowercasing.
     */
    fun newMigrationCode(): String =
            ByteArray(16)
                    .also { SecureRandom().nextBytes(it) }
                    .toList()
                    .chunked(2)
                    .joinToString("-") { pair -> pair.joinToString("") { "%02X".format(it.toInt() and 0xFF) } }

    fun migrationPrepare(endpoint: Int, code: String): ByteArray? {
        // Only the PHONE (1) and MAC (2) endpoint codes are allowed; the result is opcode,
        // endpoint, then the 16 code bytes.
        if (endpoint !in 1..2) return null
        return migrationCode(code)?.let { byteArrayOf(0x30, endpoint.toByte()) + it }
    }

    /**
     * 49 bytes when the code parses: opcode, 16 code bytes and two 16-byte identities; an
     * unparseable code yields null.
     */
    fun migrationClaim(code: String, account: String, installation: String): ByteArray? =
            migrationCode(code)?.let {
                byteArrayOf(0x31) +
                        it +
                        identity(account) +
                        identity(installation)
            }

    fun migrationCancel(): ByteArray = byteArrayOf(0x32)
    /**
     * Returns null instead of throwing when the nonce does not parse as a RecordingId.
     */
    fun recoveryErase(nonce: String): ByteArray? =
            runCatching { byteArrayOf(0x33) + RecordingId(nonce.lowercase()).bytes }.getOrNull()
    fun auth(account: String, installation: String): ByteArray = byteArrayOf(0x0D) + identity(account) + identity(installation)
    /**
     * Shares opcode 0x0A with bindDone; the ring can only tell them apart by length (49 bytes
     * against 1).
     */
    fun bind(nonce: String, account: String, installation: String): ByteArray? = runCatching { RecordingId(nonce.lowercase()) }.getOrNull()?.let { byteArrayOf(0x0A) + it.bytes + identity(account) + identity(installation) }
    fun selectVoice(): ByteArray = byteArrayOf(0x20, 0)
    fun retrieve(id: RecordingId): ByteArray = byteArrayOf(0x21) + id.bytes
    fun hapticTest(): ByteArray = byteArrayOf(0x25)

    /**
     * Unlike identity this neither trims nor canonicalises, so a UUID in different case gives
     * different bytes from the two functions.
     */
    private fun legacyIdentity(value: String): ByteArray =
            MessageDigest.getInstance("SHA-256")
                    .digest(value.toByteArray(Charsets.UTF_8))
                    .copyOf(16)

    fun bindV2(nonce: ByteArray, account: String, phone: String): ByteArray {
        // A nonce of any other length throws IllegalArgumentException rather than returning null.
        require(nonce.size == 16)
        return byteArrayOf(0x0A) +
                nonce +
                legacyIdentity(account) +
                legacyIdentity(phone)
    }

    fun authenticate(account: String, phone: String): ByteArray =
            byteArrayOf(0x0D) + legacyIdentity(account) + legacyIdentity(phone)

    fun selectHealth(health: Boolean): ByteArray = byteArrayOf(0x20, if (health) 1 else 0)

    /**
     * Copies the regular ack layout and only swaps the opcode, so length and hash are truncated
     * the same way.
     */
    fun healthAck(id: RecordingId, length: Long, hash: Long): ByteArray =
            ack(id, length, hash).also { it[0] = 0x22 }

    fun healthHave(id: RecordingId, ranges: List<Pair<Int, Int>>): ByteArray =
            have(id, ranges).also { it[0] = 0x23 }

    // Health events share the layout of the regular events, shifted by 0x10.
    fun parseHealthEvent(p: ByteArray): Event? {
        // Only the two health opcodes are accepted; subtracting 0x10 turns them into the manifest
        // item and manifest end opcodes handled by parseEvent.
        if (p.isEmpty() || (p[0].toInt() and 0xFF) !in setOf(0x91, 0x92)) return null
        // The copy keeps the caller's array unchanged while the opcode byte is rewritten.
        return parseEvent(p.copyOf().also { it[0] = (it[0] - 0x10).toByte() })
    }

    /**
     * Valid only when the payload is a whole number of 20-byte records and each record starts with
     * 0x02 followed by one of the allowed second and third byte pairs. A 40-byte payload checks
     * offsets 0 and 20.
     */
    fun validHealth(p: ByteArray): Boolean =
            p.isNotEmpty() &&
                    p.size % 20 == 0 &&
                    p.indices.step(20).all { o ->
                        p[o] == 0x02.toByte() &&
                                (
                                        (p[o + 1] == 0x47.toByte() &&
                                                p[o + 2] in byteArrayOf(
                                                        0x02,
                                                        0x04
                                                )) ||
                                                (p[o + 1] == 0x41.toByte() &&
                                                        p[o + 2] == 0x06.toByte())
                                )
                    }

    fun parseInfo(p: ByteArray): Info? {
        // Versions 1 and 2 must be exactly 10 bytes and version 3 exactly 11; byte 1 is the
        // claimed flag and must be 0 or 1.
        if (p.size < 10 || p[0] !in 1..3 || p[1] !in 0..1 || p.size != if (p[0] == 3.toByte()) 11 else 10) return null
        // A version 3 frame whose last byte is not a known Endpoint code is rejected as a whole.
        val endpoint = if (p[0] == 3.toByte()) Endpoint.entries.firstOrNull { it.code == p[10].toInt() } else null
        if (p[0] == 3.toByte() && endpoint == null) return null
        // Bytes 2 to 9 become a 16-character upper-case hex hardware id.
        return Info(p[0].toInt(), p[1] != 0.toByte(), p.copyOfRange(2, 10).joinToString("") { "%02X".format(it.toInt() and 0xFF) }, endpoint)
    }

    fun parseEvent(p: ByteArray): Event? {
        if (p.isEmpty()) return null
        val b = ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN)
        return when (p[0].toInt() and 0xFF) {
            // The minimum of 51 bytes is 1 opcode byte, a 16-byte id, 2 bytes of state and reason,
            // and eight 4-byte fields. The snapshot reuses startUnix because the frame has no
            // separate time.
            0x81 -> if (p.size >= 51) { b.position(1); val id = ByteArray(16).also(b::get); val state = b.get().toInt() and 0xFF; val reason = b.get().toInt() and 0xFF; val length = b.u32(); val chunks = b.u32(); val hash = b.u32(); val startUnix = b.u32(); Event.ManifestItem(RecordingId(id), RecordState.of(state), SealReason.of(reason), length, chunks, hash, startUnix, RouteSnapshot(b.u32(), b.u32(), b.u32(), b.u32(), startUnix)) } else null
            0x82 -> if (p.size >= 2) Event.ManifestEnd(p[1].toInt() and 0xFF) else null
            // Protocol 3 heartbeats carry a 4-byte R2 status tail.
            0x83 -> if (p.size >= 16) { b.position(1); val bootId = b.u32(); val seq = b.u32(); val rawBattery = b.get().toInt() and 0xFF; val flags = b.get(); val freeSectors = b.short.toInt() and 0xFFFF; val pending = b.get().toInt() and 0xFF; val faults = b.get(); val transport = b.get().toInt() and 0xFF; val r2 = if (transport == 3) { if (p.size != 20 || p[18].toInt() and 0xfc != 0 || p[19].toInt() and 0xfe != 0) return null; RingProtocol.R2Status((b.short.toInt() and 0xFFFF).takeIf { it != 0xFFFF }, flags.toInt() and 1 != 0, flags.toInt() and 2 != 0, flags.toInt() and 4 != 0, p[18].toInt() and 1 != 0, p[18].toInt() and 2 != 0, faults.toInt() and 8 != 0, faults.toInt() and 16 != 0, p[19].toInt() and 1 != 0) } else null; Event.Heartbeat(bootId, seq, rawBattery.takeIf { it <= 100 }, flags.toInt() and 1 != 0, flags.toInt() and 2 != 0, r2 == null && flags.toInt() and 4 != 0, freeSectors, pending, faults.toInt() and 1 != 0, faults.toInt() and 2 != 0, faults.toInt() and 4 != 0, transport, r2) } else null
            // 46 bytes: opcode, id, three 4-byte fields, the reason byte and four route fields.
            // The snapshot time is fixed at 0 because this frame carries none.
            0x85 -> if (p.size >= 46) { b.position(1); val id = ByteArray(16).also(b::get); Event.Sealed(RecordingId(id), b.u32(), b.u32(), b.u32(), SealReason.of(b.get().toInt() and 0xFF), RouteSnapshot(b.u32(), b.u32(), b.u32(), b.u32(), 0)) } else null
            // Update frames are passed on unparsed but must have the exact size for their opcode;
            // the array is copied so later reuse of the buffer cannot change them.
            0x88 -> if (p.size == 44) Event.Update(p.copyOf()) else null
            0x89 -> if (p.size == 42) Event.Update(p.copyOf()) else null
            0x8A -> {
                // Layout: byte 1 is a fixed 1, bytes 2 to 9 hold request and revision, then
                // endpoint, selected, bound mask, flags and name length, with the name from byte
                // 15. The total must equal 15 plus that length.
                if (p.size < 15 || p[1] != 1.toByte() || p[10] !in 1..2 || p[11] !in 0..2 || p[12] !in 0..3 || p[14] !in 0..32 || p.size != 15 + p[14]) return null
                // A non-empty name is only accepted for an endpoint that is bound.
                if (p[12].toInt() and (1 shl (p[10] - 1)) == 0 && p[14] != 0.toByte()) return null
                // Strict decoding reports malformed UTF-8 instead of replacing it, so a corrupted
                // name rejects the frame rather than showing replacement characters.
                val name = runCatching {
                    Charsets.UTF_8.newDecoder()
                            .onMalformedInput(CodingErrorAction.REPORT)
                            .onUnmappableCharacter(CodingErrorAction.REPORT)
                            .decode(ByteBuffer.wrap(p, 15, p[14].toInt())).toString()
                }.getOrNull() ?: return null
                if (name.codePoints().anyMatch { Character.isISOControl(it) }) return null
                // Starts at byte 2 to read request and revision after the opcode and fixed byte.
                b.position(2)
                Event.Slot(SlotFrame(
                    request = b.u32(),
                    revision = b.u32(),
                    endpoint = p[10].toInt(),
                    selected = p[11].toInt(),
                    boundMask = p[12].toInt(),
                    flags = p[13].toInt() and 0xff,
                    name = name,
                ))
            }
            // The pointer vector must have a length of about 16384 (squared length between 16380² and 16388²).
            0x87 -> if (p.size == 16 && p[1] == 1.toByte() && p[6] in 0..10 && p[7].toInt() and 0xf8 == 0) { b.position(2); val request = b.u32(); val state = b.get(); val flags = b.get(); val x = b.short; val y = b.short; val revision = b.u32(); val squared = x.toLong() * x + y.toLong() * y; if (squared in 16380L * 16380..16388L * 16388 && (flags.toInt() and 2 != 0 || (x == 16384.toShort() && y == 0.toShort()))) Event.Pointer(RingProtocol.PointerReport(request, state.toInt(), flags.toInt() and 1 != 0, flags.toInt() and 2 != 0, flags.toInt() and 4 != 0, x.toInt(), y.toInt(), revision)) else null } else null
            else -> null
        }
    }

    fun parseAudio(p: ByteArray): AudioChunk? {
        // 30 bytes of header: 16-byte id, 4-byte index, 4-byte offset, 2-byte length and 4-byte
        // hash.
        if (p.size < 30) return null
        val b = ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN)
        val id = ByteArray(16).also(b::get)
        val index = b.u32(); val offset = b.u32(); val length = b.short.toInt() and 0xFFFF; val hash = b.u32()
        // A 200-byte payload must arrive as exactly 230 bytes; the chunk must also end within
        // 524288 bytes and have an index below 2048. The hash is not verified here.
        if (length !in 1..256 || index >= 2048 || offset + length > 524_288 || p.size != 30 + length) return null
        return AudioChunk(RecordingId(id), index, offset, p.copyOfRange(30, 30 + length), hash)
    }

    /**
     * CRC32.value is already the unsigned 32-bit checksum, so it compares directly with hashes
     * read by u32.
     */
    fun crc32(data: ByteArray): Long = CRC32().apply { update(data) }.value
}
