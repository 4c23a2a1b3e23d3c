/*
 * Turns a legacy recording into 16-bit little-endian mono PCM, parsing input that starts with
 * "RIFF" as WAV and treating anything else as raw IMA-style ADPCM blocks at 16000 Hz. decodeWav
 * validates the chunks, then either copies plain PCM or passes the data chunk to decodeIma. Every
 * rejection throws IllegalArgumentException with a short reason, and audio over 60 seconds is
 * refused.
 */
package com.belmevo.app.ble

import kotlin.jvm.internal.Ref

internal object LegacyPcmDecoder {
    data class Audio(val pcm: ByteArray, val sampleRate: Int, val channels: Int = 1)

    fun decode(bytes: ByteArray): Audio =
        if (bytes.size >= 4 && tag(bytes, 0) == "RIFF") decodeWav(bytes) else decodeIma(bytes, 0, bytes.size, 16_000, 256)

    private fun decodeWav(bytes: ByteArray): Audio {
        /**
         * The RIFF size field must equal the file length minus 8 exactly, so trailing or missing
         * bytes are rejected.
         */
        require(bytes.size >= 12 && tag(bytes, 8) == "WAVE" && u32(bytes, 4) == bytes.size - 8L) { "legacy_wav_header" }
        var offset = 12
        var format = -1
        var rate = 0
        var blockAlign = 0
        var bits = 0
        var data = -1
        var size = 0
        while (offset < bytes.size) {
            require(offset <= bytes.size - 8) { "legacy_wav_chunk" }
            val chunkSize = u32(bytes, offset + 4)
            val body = offset + 8
            // chunkSize is an unsigned Long, so a huge value cannot wrap negative and slip past
            // this bound.
            require(chunkSize <= bytes.size - body) { "legacy_wav_truncated" }
            when (tag(bytes, offset)) {
                "fmt " -> {
                    require(format == -1 && chunkSize >= 16) { "legacy_wav_format" }
                    format = u16(bytes, body)
                    // Offsets are relative to the chunk start: +10 channels, +12 rate, +20 block
                    // align, +22 bits.
                    require(u16(bytes, offset + 10) == 1) { "legacy_wav_channels" }
                    rate = u32(bytes, offset + 12).toInt()
                    require(rate in 8_000..48_000) { "legacy_wav_rate" }
                    blockAlign = u16(bytes, offset + 20)
                    bits = u16(bytes, offset + 22)
                    if (format == 17) {
                        // For format 17 the samples-per-block field must equal (blockAlign - 4) *
                        // 2 + 1, the count decodeIma derives.
                        require(
                            chunkSize >= 20 && u16(bytes, offset + 24) >= 2 &&
                                u16(bytes, offset + 26) == (blockAlign - 4) * 2 + 1
                        ) { "legacy_ima_format" }
                    }
                }
                "data" -> {
                    require(data == -1) { "legacy_wav_duplicate_data" }
                    data = body
                    size = chunkSize.toInt()
                }
            }
            // An odd-sized chunk is followed by one pad byte, so a 9-byte chunk advances 8 + 10 =
            // 18 bytes.
            val next = body + chunkSize + (chunkSize and 1L)
            require(next <= bytes.size) { "legacy_wav_padding" }
            offset = next.toInt()
        }
        require(data >= 0 && size > 0 && format != -1) { "legacy_wav_missing_data" }
        return when (format) {
            1 -> {
                // Plain PCM must be 16-bit mono and at most 60 seconds: at 16000 Hz, size / 2 may
                // not exceed 960000 samples.
                require(bits == 16 && blockAlign == 2 && size % 2 == 0 && size / 2L <= rate * 60L) { "legacy_pcm_format" }
                Audio(bytes.copyOfRange(data, data + size), rate)
            }
            17 -> {
                require(bits == 4) { "legacy_ima_bits" }
                decodeIma(bytes, data, size, rate, blockAlign)
            }
            else -> throw IllegalArgumentException("legacy_wav_codec")
        }
    }

    private fun decodeIma(bytes: ByteArray, offset: Int, size: Int, rate: Int, align: Int): Audio {
        require(align in 4..4096 && size > 0 && size % align == 0) { "legacy_ima_blocks" }
        // One header sample plus two per data byte, so align 256 gives 505 samples per block and
        // raw input allows at most 1900 blocks.
        val samples = (size / align).toLong() * ((align - 4) * 2 + 1)
        require(samples <= rate * 60L) { "legacy_audio_duration" }
        val pcm = ByteArray((samples * 2L).toInt())
        var out = 0
        fun emit(sample: Int) {
            pcm[out++] = sample.toByte()
            pcm[out++] = (sample shr 8).toByte()
        }

        try {
            for (block in offset until offset + size step align) {
                // Block header: signed 16-bit starting sample, step index byte, and a byte that
                // must be zero.
                var predictor = u16(bytes, block).toShort().toInt()
                var index = bytes[block + 2].toInt() and 0xFF
                require(index in steps.indices && bytes[block + 3].toInt() == 0) { "legacy_ima_header" }
                emit(predictor)
                for (i in block + 4 until block + align) {
                    val byte = bytes[i].toInt() and 0xFF
                    for (code in intArrayOf(byte and 0x0F, byte shr 4)) {
                        val step = steps[index]
                        var diff = step shr 3
                        // Example: step 7 with code 5 gives diff 0 + 1 + 7 = 8, added because bit
                        // value 8 is clear, and the index rises by 4.
                        if (code and 1 != 0) diff += step shr 2
                        if (code and 2 != 0) diff += step shr 1
                        if (code and 4 != 0) diff += step
                        predictor = (predictor + if (code and 8 != 0) -diff else diff).coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
                        // Codes 0-3 lower the index by 1; codes 4-7 raise it by 2, 4, 6 or 8.
                        index = (index + indices[code and 7]).coerceIn(0, 88)
                        emit(predictor)
                    }
                }
            }
            return Audio(pcm, rate)
        } catch (error: Exception) {
            // On any failure the partly filled buffer is zeroed before rethrowing.
            pcm.fill(0)
            throw error
        }
    }

    private fun tag(bytes: ByteArray, at: Int) = String(bytes, at, 4, Charsets.US_ASCII)
    private fun u16(bytes: ByteArray, at: Int) = (bytes[at].toInt() and 0xFF) or ((bytes[at + 1].toInt() and 0xFF) shl 8)
    /**
     * Little-endian and unsigned; u32 returns Long so large values stay positive.
     */
    private fun u32(bytes: ByteArray, at: Int) = u16(bytes, at).toLong() or (u16(bytes, at + 2).toLong() shl 16)

    private val steps = intArrayOf(
        7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 50, 55, 60, 66, 73, 80, 88, 97, 107, 118,
        130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166,
        1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630,
        9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767
    )
    private val indices = intArrayOf(-1, -1, -1, -1, 2, 4, 6, 8)
}
