package com.belmevo.app.ble

import android.util.Log
import io.github.jaredmdobson.concentus.OpusDecoder
import java.io.ByteArrayOutputStream

/**
 * Decodes raw Opus frames (no Ogg container) to 16-bit mono PCM at 16kHz.
 *
 * Empty frames and frames that fail to decode are replaced by
 * 320 samples (20ms at 16kHz) of silence, i.e. 640 bytes.
 */
class OpusFrameDecoder(
    private val maxPcmBytes: Int = MAX_PCM_BYTES,
) {
    /**
     * Decodes a list of raw Opus frames to 16-bit little-endian PCM.
     *
     * @param frames List of raw Opus frame bytes. Empty byte arrays
     *   represent dropped packets and are filled with silence.
     * @return PCM bytes (S16LE, 16kHz, mono).
     */
    fun decodeFramesToPcm(frames: List<ByteArray>): ByteArray {
        if (frames.isEmpty()) return byteArrayOf()

        // A fresh decoder per call, so no decoder state carries over between calls.
        val decoder = newDecoder()
        // Initial capacity assumes 20 ms per frame and is capped at the output limit.
        val output = ByteArrayOutputStream(
            (frames.size * SILENCE_SAMPLES * 2L)
                .coerceAtMost(maxPcmBytes.toLong())
                .toInt()
        )
        // 1920 samples is 120 ms at 16 kHz, the longest Opus frame.
        val pcmBuffer = ShortArray(MAX_FRAME_SAMPLES)

        var decodedFrames = 0
        var silenceFrames = 0

        for (frame in frames) {
            if (frame.isEmpty()) {
                appendSilence(output)
                silenceFrames++
                continue
            }

            val samples = try {
                decoder.decode(frame, 0, frame.size, pcmBuffer, 0, pcmBuffer.size, false)
            } catch (exception: Exception) {
                silenceFrames++
                appendSilence(output)
                continue
            }

            // Unlike a decode failure, an out-of-range count aborts the whole call.
            if (samples !in 0..pcmBuffer.size) {
                throw IllegalArgumentException("opus_invalid_sample_count")
            }
            // Checked before writing, so output never exceeds maxPcmBytes. The default of
            // 1,920,000 bytes is 60 s of 16 kHz mono 16-bit audio.
            if (output.size() + samples * 2 > maxPcmBytes) {
                throw IllegalArgumentException("opus_recording_too_long")
            }
            appendPcm(output, pcmBuffer, samples)
            decodedFrames++
        }

        Log.d(TAG, "Decoded $decodedFrames/${frames.size} frames ($silenceFrames silence-filled), ${output.size()} PCM bytes")
        return output.toByteArray()
    }

    private fun appendPcm(out: ByteArrayOutputStream, pcm: ShortArray, sampleCount: Int) {
        for (i in 0 until sampleCount) {
            val sample = pcm[i].toInt()
            out.write(sample and 0xFF)
            out.write((sample shr 8) and 0xFF)
        }
    }

    private fun appendSilence(out: ByteArrayOutputStream) {
        // Silence counts against the same limit and can also end the call.
        if (out.size() + SILENCE_SAMPLES * 2 > maxPcmBytes) {
            throw IllegalArgumentException("opus_recording_too_long")
        }
        repeat(SILENCE_SAMPLES * 2) { out.write(0) }
    }

    private fun newDecoder(): OpusDecoder {
        return OpusDecoder(16_000, 1)
    }

    companion object {
        const val TAG = "OpusFrameDecoder"
        const val SILENCE_SAMPLES = 320 // 20ms at 16kHz
        const val MAX_FRAME_SAMPLES = 1920
        const val MAX_PCM_BYTES = 1_920_000
    }
}
