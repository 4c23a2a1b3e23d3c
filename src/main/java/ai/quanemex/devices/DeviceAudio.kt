/*
 * Packs 16-bit PCM into fixed 192-byte IMA ADPCM frames, unpacks them, and splits frames into
 * fragments. encodeFrame quantizes 320 samples with encodeBlock, writes a little-endian header and
 * appends a CRC-32C. decodeFrame checks every header field, reserved byte, unused nibble, checksum
 * and position before decodeBlock rebuilds the samples. fragmentFrame accepts only a frame that
 * decodes, and decodeFragment checks only the fragment header. Every rejection throws
 * DeviceAudioException through fail.
 */
package ai.quanemex.devices

/** Bounded IMA ADPCM wire. */
object DeviceAudio {
    /**
     * Step sizes for adaptive quantization, indexed 0..88; encoder and decoder clamp their running
     * index to that range.
     */
    private val stepTable = intArrayOf(
        7, 8, 9, 10, 11, 12, 13, 14, 16, 17,
        19, 21, 23, 25, 28, 31, 34, 37, 41, 45,
        50, 55, 60, 66, 73, 80, 88, 97, 107, 118,
        130, 143, 157, 173, 190, 209, 230, 253, 279, 307,
        337, 371, 408, 449, 494, 544, 598, 658, 724, 796,
        876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066,
        2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358,
        5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635,
        13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767,
    )

    /**
     * Step-index change per magnitude code with the sign bit masked off: codes 0..3 lower the
     * index by one, and codes 4..7 raise it by 2 to 8.
     */
    private val indexTable = intArrayOf(-1, -1, -1, -1, 2, 4, 6, 8)

    /** Audio wire version. */
    const val WIRE_VERSION: Int = 1

    /** Canonical sample rate. */
    const val SAMPLE_RATE: Int = 16_000

    /**
     * Follows from 320 samples at 16 kHz: 320 / 16000 s = 20 ms.
     */
    const val FRAME_MILLISECONDS: Int = 20

    const val SAMPLES_PER_FRAME: Int = 320

    /**
     * 28-byte header + 160-byte payload + 4-byte CRC = 192.
     */
    const val FRAME_BYTES: Int = 192

    /**
     * The first sample travels raw in the header, so 319 four-bit codes remain, packed two per
     * byte into 160 bytes with the last high nibble unused.
     */
    const val PAYLOAD_BYTES: Int = 160

    /**
     * Sequence numbers run 0..5999, which is 120 s of 20 ms frames.
     */
    const val MAXIMUM_FRAMES: Int = 6_000

    /**
     * 6000 frames × 320 samples.
     */
    const val MAXIMUM_SAMPLES: Int = 1_920_000

    /**
     * Version, type 2, index, count, stream id (bytes 4..7) and sequence (bytes 8..11).
     */
    const val FRAGMENT_HEADER_BYTES: Int = 12

    /**
     * With 192-byte frames, maximumPacketBytes must be at least 60, since 48-byte payloads give
     * exactly four fragments.
     */
    const val MAXIMUM_FRAGMENTS: Int = 4

    /** IMA ADPCM codec identifier. */
    const val CODEC_IMA_ADPCM: Int = 1

    /**
     * Version, type 1, codec, reserved zero, epoch, stream id, sequence, sample index, sample
     * count, initial predictor, step index, reserved zero, payload length.
     */
    const val FRAME_HEADER_BYTES: Int = 28

    /** Bitwise CRC-32C (reflected Castagnoli polynomial) of [data]. */
    fun crc32c(data: ByteArray): UInt {
        // Starts from all ones and is inverted at the end, so an empty array yields 0.
        var crc = 0xFFFFFFFFu
        for (byte in data) {
            crc = crc xor (byte.toInt() and 0xFF).toUInt()
            repeat(8) {
                crc = (crc shr 1) xor (if (crc and 1u == 1u) 0x82F63B78u else 0u)
            }
        }
        return crc.inv()
    }

    /** Encodes one 320-sample 20 ms frame. */
    fun encodeFrame(
        epoch: UInt,
        streamId: UInt,
        sequence: UInt,
        sampleIndex: UInt,
        samples: ShortArray,
        stepIndex: Int,
    ): ByteArray {
        // Only full frames with a starting step index inside the table are encoded; anything else
        // throws UNSUPPORTED_FORMAT.
        if (samples.size != SAMPLES_PER_FRAME || stepIndex !in stepTable.indices) {
            fail(DeviceAudioError.UNSUPPORTED_FORMAT)
        }
        // Sequence 3 must carry sample index 960; see validPosition.
        if (!validPosition(sequence, sampleIndex)) fail(DeviceAudioError.INVALID_POSITION)
        val encoded = encodeBlock(samples, stepIndex)
        val packet = ByteArray(FRAME_BYTES)
        packet[0] = WIRE_VERSION.toByte()
        // Byte 1 = 1 marks a frame and fragments use 2; bytes 3 and 25 stay zero, which
        // decodeFrame requires.
        packet[1] = 1
        packet[2] = CODEC_IMA_ADPCM.toByte()
        packet.writeU32(epoch, 4)
        packet.writeU32(streamId, 8)
        packet.writeU32(sequence, 12)
        packet.writeU32(sampleIndex, 16)
        packet.writeU16(SAMPLES_PER_FRAME, 20)
        // Masking stores a negative first sample as its 16-bit pattern; decodeFrame turns it back
        // into a Short.
        packet.writeU16(encoded.first.toInt() and 0xFFFF, 22)
        // The header carries the starting step index, and the decoder replays the same index
        // adaptation from it.
        packet[24] = stepIndex.toByte()
        packet.writeU16(PAYLOAD_BYTES, 26)
        encoded.second.copyInto(packet, FRAME_HEADER_BYTES)
        // The CRC covers bytes 0..187 and is stored little-endian in the last four bytes.
        packet.writeU32(crc32c(packet.copyOf(FRAME_BYTES - 4)), FRAME_BYTES - 4)
        return packet
    }

    /** Validates and decodes a complete frame. */
    fun decodeFrame(data: ByteArray): DeviceAudioFrame {
        // Checking the length first keeps the field reads below in bounds.
        if (data.size != FRAME_BYTES) fail(DeviceAudioError.MALFORMED_FRAME)
        val epoch = data.readU32(4)
        val streamId = data.readU32(8)
        val sequence = data.readU32(12)
        val sampleIndex = data.readU32(16)
        if (
            data[0].u8 != WIRE_VERSION ||
            data[1].u8 != 1 ||
            data[2].u8 != CODEC_IMA_ADPCM ||
            data[3].u8 != 0 ||
            data.readU16(20) != SAMPLES_PER_FRAME ||
            data[24].u8 !in stepTable.indices ||
            data[25].u8 != 0 ||
            data.readU16(26) != PAYLOAD_BYTES ||
            (data[FRAME_BYTES - 5].u8 and 0xF0) != 0 ||
            data.readU32(FRAME_BYTES - 4) != crc32c(data.copyOf(FRAME_BYTES - 4)) ||
            !validPosition(sequence, sampleIndex)
        ) fail(DeviceAudioError.MALFORMED_FRAME)
        // Reinterprets the stored 16 bits, so 0xFFFF becomes -1.
        val predictor = data.readU16(22).toShort()
        // Bytes 28..187 hold the payload; the CRC is excluded.
        val payload = data.copyOfRange(FRAME_HEADER_BYTES, FRAME_BYTES - 4)
        return DeviceAudioFrame(
            epoch,
            streamId,
            sequence,
            sampleIndex,
            predictor,
            data[24].u8,
            decodeBlock(predictor, data[24].u8, payload, SAMPLES_PER_FRAME),
        )
    }

    /** Splits a frame into at most four packet-sized fragments. */
    fun fragmentFrame(frame: ByteArray, maximumPacketBytes: Int): List<ByteArray> {
        // Decoding first rejects malformed frames and supplies the stream id and sequence copied
        // into each fragment header.
        val decoded = decodeFrame(frame)
        if (maximumPacketBytes <= FRAGMENT_HEADER_BYTES) fail(DeviceAudioError.INVALID_FRAGMENT)
        val payloadLimit = maximumPacketBytes - FRAGMENT_HEADER_BYTES
        // Ceiling division: a limit of 48 gives 4 fragments, while a limit of 47 gives 5 and is
        // rejected.
        val fragmentCount = (frame.size + payloadLimit - 1) / payloadLimit
        if (fragmentCount > MAXIMUM_FRAGMENTS) fail(DeviceAudioError.INVALID_FRAGMENT)
        // Each fragment carries a contiguous slice of the frame; only the last may be shorter.
        return (0 until fragmentCount).map { index ->
            val start = index * payloadLimit
            val end = minOf(frame.size, start + payloadLimit)
            val packet = ByteArray(FRAGMENT_HEADER_BYTES + end - start)
            packet[0] = WIRE_VERSION.toByte()
            packet[1] = 2
            packet[2] = index.toByte()
            packet[3] = fragmentCount.toByte()
            packet.writeU32(decoded.streamId, 4)
            packet.writeU32(decoded.sequence, 8)
            frame.copyInto(packet, FRAGMENT_HEADER_BYTES, start, end)
            packet
        }
    }

    /** Validates and decodes one fragment payload. */
    fun decodeFragment(data: ByteArray): DeviceAudioFragment {
        // The payload must be 1..192 bytes; 192 is a whole frame in one fragment.
        if (data.size <= FRAGMENT_HEADER_BYTES || data.size > FRAME_BYTES + FRAGMENT_HEADER_BYTES) {
            fail(DeviceAudioError.INVALID_FRAGMENT)
        }
        val index = data[2].u8
        val count = data[3].u8
        // Only the header is checked here; the payload bytes and ids are returned as read.
        if (
            data[0].u8 != WIRE_VERSION ||
            data[1].u8 != 2 ||
            count !in 1..MAXIMUM_FRAGMENTS ||
            index >= count
        ) fail(DeviceAudioError.INVALID_FRAGMENT)
        return DeviceAudioFragment(
            data.readU32(4),
            data.readU32(8),
            index,
            count,
            data.copyOfRange(FRAGMENT_HEADER_BYTES, data.size),
        )
    }

    /**
     * Returns the first sample as the initial predictor, plus 319 packed codes for the remaining
     * samples.
     */
    private fun encodeBlock(samples: ShortArray, initialStepIndex: Int): Pair<Short, ByteArray> {
        val predictor0 = samples[0]
        val packet = ByteArray(PAYLOAD_BYTES)
        var predictor = predictor0.toInt()
        var index = initialStepIndex
        for (sampleIndex in 1 until samples.size) {
            val step = stepTable[index]
            var difference = samples[sampleIndex].toInt() - predictor
            val negative = difference < 0
            if (negative) difference = -difference
            // Bit 3 is the sign, and bits 2..0 approximate the magnitude in units of step, step/2
            // and step/4. With step 7 and difference 10 the code is 6 (10−7=3, then 3≥3).
            var code = if (negative) 8 else 0
            if (difference >= step) { code = code or 4; difference -= step }
            if (difference >= step shr 1) { code = code or 2; difference -= step shr 1 }
            if (difference >= step shr 2) code = code or 1
            // Tracks the value the decoder will reconstruct rather than the input, so quantization
            // error does not accumulate; in the example the predictor moves by 0+7+3 = 10.
            predictor = apply(code, predictor, step)
            // Code 6 raises index 0 to 6; clamping keeps the index inside the step table.
            index = (index + indexTable[code and 0x07]).coerceIn(0, 88)
            val nibbleIndex = sampleIndex - 1
            val byteIndex = nibbleIndex shr 1
            // Even nibbles fill the low half of a byte and odd nibbles the high half; the byte
            // starts at zero, so it needs no masking.
            packet[byteIndex] = if (nibbleIndex and 1 == 0) {
                code.toByte()
            } else {
                (packet[byteIndex].u8 or (code shl 4)).toByte()
            }
        }
        return predictor0 to packet
    }

    /**
     * Rebuilds samples from the initial predictor and step index, using the same apply and index
     * updates as encodeBlock.
     */
    private fun decodeBlock(
        initialPredictor: Short,
        initialStepIndex: Int,
        payload: ByteArray,
        sampleCount: Int,
    ): ShortArray {
        // For 320 samples this needs 160 payload bytes and, because there are 319 codes, a zero
        // high nibble in the last byte.
        if (
            sampleCount !in 1..SAMPLES_PER_FRAME ||
            initialStepIndex !in stepTable.indices ||
            payload.size != sampleCount / 2 ||
            ((sampleCount - 1) % 2 != 0 && (payload.last().u8 and 0xF0) != 0)
        ) fail(DeviceAudioError.MALFORMED_FRAME)
        var predictor = initialPredictor.toInt()
        var index = initialStepIndex
        return ShortArray(sampleCount).also { samples ->
            samples[0] = predictor.toShort()
            for (sampleIndex in 1 until sampleCount) {
                val nibbleIndex = sampleIndex - 1
                val byte = payload[nibbleIndex shr 1].u8
                val code = if (nibbleIndex and 1 == 0) byte and 0x0F else byte shr 4
                predictor = apply(code, predictor, stepTable[index])
                index = (index + indexTable[code and 0x07]).coerceIn(0, 88)
                samples[sampleIndex] = predictor.toShort()
            }
        }
    }

    private fun apply(code: Int, predictor: Int, step: Int): Int {
        // Starts at step/8, so every code moves the predictor at least that far; bits 2..0 add
        // step, step/2 and step/4.
        var difference = step shr 3
        if (code and 4 != 0) difference += step
        if (code and 2 != 0) difference += step shr 1
        if (code and 1 != 0) difference += step shr 2
        // Clamps to the 16-bit range so large steps cannot overflow the Short samples.
        return (predictor + if (code and 8 != 0) -difference else difference).coerceIn(
            Short.MIN_VALUE.toInt(),
            Short.MAX_VALUE.toInt(),
        )
    }

    /**
     * The sequence is checked first, so the product is computed only below 1,920,000 and cannot
     * wrap.
     */
    private fun validPosition(sequence: UInt, sampleIndex: UInt): Boolean =
        sequence < MAXIMUM_FRAMES.toUInt() && sampleIndex == sequence * SAMPLES_PER_FRAME.toUInt()

    private fun fail(error: DeviceAudioError): Nothing = throw DeviceAudioException(error)
}

/**
 * Writes little-endian integers into a protocol buffer.
 */
internal fun ByteArray.writeU16(value: Int, offset: Int) {
    // Writes the low byte first; toByte drops the higher bits.
    this[offset] = value.toByte()
    this[offset + 1] = (value shr 8).toByte()
}

/**
 * Writes the low byte first, matching readU32.
 */
private fun ByteArray.writeU32(value: UInt, offset: Int) {
    this[offset] = value.toByte()
    this[offset + 1] = (value shr 8).toByte()
    this[offset + 2] = (value shr 16).toByte()
    this[offset + 3] = (value shr 24).toByte()
}

/**
 * Reads little-endian integers from a protocol buffer.
 */
internal fun ByteArray.readU16(offset: Int): Int = this[offset].u8 or (this[offset + 1].u8 shl 8)

/**
 * Each byte is masked to 0..255 before shifting, so sign extension cannot set higher bits.
 */
internal fun ByteArray.readU32(offset: Int): UInt = (
    this[offset].u8.toUInt() or
        (this[offset + 1].u8.toUInt() shl 8) or
        (this[offset + 2].u8.toUInt() shl 16) or
        (this[offset + 3].u8.toUInt() shl 24)
    )

/**
 * Unsigned value of a byte.
 */
internal val Byte.u8: Int get() = toInt() and 0xFF
