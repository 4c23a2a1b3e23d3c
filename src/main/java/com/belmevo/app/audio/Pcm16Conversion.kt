/*
 * Converts little-endian PCM16 to 16 kHz mono by averaging channels and interpolating linearly
 * between neighbouring frames. Bad input fails with IllegalArgumentException.
 */
package com.belmevo.app.audio

/** 线性插值重采样到 Whisper 16kHz mono PCM16。输入为 8–48kHz 的单/双声道 PCM16，最长 60 秒。 */
object Pcm16Conversion {
    fun toMono16k(pcm: ByteArray, sampleRate: Int, channels: Int): ByteArray {
        require(sampleRate in 8_000..48_000 && channels in 1..2 && pcm.isNotEmpty() && pcm.size % (channels * 2) == 0) { "pcm_format" }
        val sourceFrames = pcm.size / (channels * 2)
        require(sourceFrames <= sampleRate.toLong() * 60) { "audio_duration" }
        // Long math avoids Int overflow, since 60 s at 48 kHz is 2,880,000 frames. For example,
        // 44,100 frames at 44.1 kHz give 16,000.
        val outFrames = (sourceFrames.toLong() * 16_000 / sampleRate).toInt()
        require(outFrames > 0) { "audio_empty" }
        return ByteArray(outFrames * 2).also { out ->
            repeat(outFrames) { index ->
                val pos = index.toLong() * sampleRate
                val left = (pos / 16_000).toInt().coerceAtMost(sourceFrames - 1)
                val right = (left + 1).coerceAtMost(sourceFrames - 1)
                // At 44.1 kHz, index 1 gives pos 44,100, left 2 and weight 12,100, so the sample
                // is (a·3,900 + b·12,100)/16,000.
                val weight = (pos % 16_000).toInt()
                val a = monoSample(channels, pcm, left)
                val b = monoSample(channels, pcm, right)
                val sample = (a * (16_000 - weight) + b * weight) / 16_000
                out[index * 2] = sample.toByte(); out[index * 2 + 1] = (sample shr 8).toByte()
            }
        }
    }
    /**
     * The channel sum is divided with truncating integer division.
     */
    private fun monoSample(channels: Int, pcm: ByteArray, frame: Int): Int = (0 until channels).sumOf { ch ->
        val pos = (frame * channels + ch) * 2
        ((pcm[pos].toInt() and 0xff) or (pcm[pos + 1].toInt() shl 8)).toShort().toInt()
    } / channels
}
