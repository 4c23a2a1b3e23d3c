/*
 * Builds the fixed RIFF/WAVE header field by field into one array through a shared write cursor,
 * then appends the PCM bytes unchanged.
 */
package com.belmevo.app.audio

/**
 * Minimal WAV encoder producing 44-byte PCM headers in front of
 * 16-bit little-endian PCM audio.
 */
object WavEncoder {

    fun pcm16ToWav(pcm: ByteArray, sampleRate: Int = 16_000, channels: Int = 1): ByteArray {
        // Two bytes per sample: 16 kHz mono gives 32000 bytes per second.
        val byteRate = sampleRate * channels * 2
        val blockAlign = channels * 2
        val dataSize = pcm.size
        // RIFF size counts everything after its own 8-byte prefix: 36 header bytes plus data, e.g.
        // 1000 PCM bytes give 1036.
        val chunkSize = 36 + dataSize

        val out = ByteArray(44)
        var p = 0
        fun putStr(s: String) { for (c in s) out[p++] = c.code.toByte() }
        fun putLE32(v: Int) {
            out[p++] = (v and 0xFF).toByte()
            out[p++] = ((v shr 8) and 0xFF).toByte()
            out[p++] = ((v shr 16) and 0xFF).toByte()
            out[p++] = ((v shr 24) and 0xFF).toByte()
        }
        fun putLE16(v: Int) {
            out[p++] = (v and 0xFF).toByte()
            out[p++] = ((v shr 8) and 0xFF).toByte()
        }
        putStr("RIFF"); putLE32(chunkSize); putStr("WAVE")
        putStr("fmt "); putLE32(16); putLE16(1) // PCM
        putLE16(channels); putLE32(sampleRate); putLE32(byteRate)
        putLE16(blockAlign); putLE16(16)
        putStr("data"); putLE32(dataSize)
        return out + pcm
    }
}
