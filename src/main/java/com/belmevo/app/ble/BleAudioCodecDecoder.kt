/*
 * Converts between 16-bit little-endian PCM and a 4-bit adaptive differential format, in which the
 * quantizer step comes from stepTable at an index that each code moves through indexTable, clamped
 * to 0..88. encode writes a 4-byte header holding the first sample and step index 0, then packs
 * one code per later sample, low nibble first, and decode reverses this. Both sides update
 * predictor and stepIndex with the same arithmetic, so decoding encoder output follows the
 * encoder's predictor step for step.
 */
package com.belmevo.app.ble

import java.io.ByteArrayOutputStream

object BleAudioCodecDecoder {
    private val indexTable = intArrayOf(
        -1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8,
    )

    private val stepTable = intArrayOf(
        7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45,
        50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230,
        253, 279, 307, 337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963,
        1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499, 2749, 3024, 3327,
        3660, 4026, 4428, 4871, 5368, 5910, 6506, 7170, 7895, 8695, 9577, 10547, 11616,
        12785, 14066, 15470, 17004, 18700, 20569, 22654, 24907, 27400, 30100, 32767,
    )

    fun decode(raw: ByteArray): ByteArray {
        if (raw.isEmpty()) return ByteArray(0)
        // Each input byte yields two samples of two bytes each, so the output is about four times
        // the input size.
        val output = ByteArrayOutputStream(raw.size * 4)
        var predictor = 0
        var stepIndex = 0
        var inputOffset = 0

        // 4-byte header: little-endian first sample, step index, reserved byte.
        if (raw.size >= 4) {
            predictor = (raw[0].toInt() and 0xff) or (raw[1].toInt() shl 8)
            if (predictor >= 0x8000) predictor -= 0x10000
            // A negative or too-large step index byte is clamped into the table range.
            stepIndex = raw[2].toInt().coerceIn(0, 88)
            writePcm(output, predictor)
            inputOffset = 4
        }

        // Each byte holds two 4-bit codes, low nibble first.
        var nibbleIndex = 0
        // Input shorter than 4 bytes has no header, so every byte is decoded as codes starting
        // from predictor 0 and step index 0.
        while (inputOffset < raw.size) {
            val byte = raw[inputOffset].toInt() and 0xff
            val nibble = if ((nibbleIndex++ and 1) == 0) byte and 0x0f else byte ushr 4
            val step = stepTable[stepIndex]
            // For example, step index 0 gives step 7, and code 5 adds 7 ushr 3 = 0, 7 ushr 2 = 1
            // and 7, so the predictor rises by 8 and the index moves by 4.
            var difference = step ushr 3
            if (nibble and 1 != 0) difference += step ushr 2
            if (nibble and 2 != 0) difference += step ushr 1
            if (nibble and 4 != 0) difference += step
            predictor = if (nibble and 8 != 0) {
                (predictor - difference).coerceAtLeast(-32768)
            } else {
                (predictor + difference).coerceAtMost(32767)
            }
            stepIndex = (stepIndex + indexTable[nibble]).coerceIn(0, 88)
            writePcm(output, predictor)
            // The offset advances only after the high nibble, when nibbleIndex is even again.
            if (nibbleIndex and 1 == 0) inputOffset++
        }

        return output.toByteArray()
    }

    fun encode(pcm: ByteArray): ByteArray {
        if (pcm.size < 2) return ByteArray(0)
        var predictor = (pcm[0].toInt() and 0xff) or (pcm[1].toInt() shl 8)
        if (predictor >= 0x8000) predictor -= 0x10000
        val output = ByteArrayOutputStream(pcm.size / 4 + 4)
        output.write(predictor and 0xff)
        output.write((predictor ushr 8) and 0xff)
        output.write(0)
        output.write(0)

        var stepIndex = 0
        var packedLowNibble = -1
        var inputOffset = 2
        // A trailing odd PCM byte is never read.
        while (inputOffset + 1 < pcm.size) {
            val sample = ((pcm[inputOffset].toInt() and 0xff) or (pcm[inputOffset + 1].toInt() shl 8))
                .let { if (it >= 0x8000) it - 0x10000 else it }
            val step = stepTable[stepIndex]
            var difference = sample - predictor
            var nibble = 0
            if (difference < 0) {
                nibble = 8
                difference = -difference
            }
            // The quantization is greedy: each set bit subtracts its threshold and adds it to
            // diffDelta, so the predictor follows the decoder's reconstruction rather than the raw
            // sample.
            var diffDelta = step ushr 3
            var threshold = step
            if (difference >= threshold) { nibble = nibble or 4; difference -= threshold; diffDelta += threshold }
            threshold = step ushr 1
            if (difference >= threshold) { nibble = nibble or 2; difference -= threshold; diffDelta += threshold }
            threshold = step ushr 2
            if (difference >= threshold) { nibble = nibble or 1; diffDelta += threshold }
            predictor = if (nibble and 8 != 0) (predictor - diffDelta).coerceAtLeast(-32768)
            else (predictor + diffDelta).coerceAtMost(32767)
            stepIndex = (stepIndex + indexTable[nibble]).coerceIn(0, 88)
            if (packedLowNibble < 0) {
                packedLowNibble = nibble
            } else {
                output.write(packedLowNibble or (nibble shl 4))
                packedLowNibble = -1
            }
            inputOffset += 2
        }
        // An odd number of codes leaves a final byte with only its low nibble set.
        if (packedLowNibble >= 0) output.write(packedLowNibble)
        return output.toByteArray()
    }

    /**
     * Writes the sample as two little-endian bytes, and the masks keep a negative value to its low
     * 16 bits.
     */
    private fun writePcm(out: ByteArrayOutputStream, sample: Int) {
        out.write(sample and 0xff)
        out.write((sample ushr 8) and 0xff)
    }
}
