/*
 * Joins received audio chunks into one buffer and decodes it, codec 1 as AAC through the platform
 * extractor and codec and codec 3 through LegacyPcmDecoder. The PCM is then converted to 16 kHz
 * mono and wrapped as WAV together with its duration. toWav owns each intermediate buffer and
 * zero-fills it in a finally block once the next stage has used it. decodeAac does the same for
 * its working buffer while releasing the codec, the extractor and the temp file. Coroutine
 * cancellation is checked between stages and on every decode loop turn.
 */
package com.belmevo.app.ble

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import com.belmevo.app.audio.Pcm16Conversion
import com.belmevo.app.audio.WavEncoder
import java.io.File
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

class LegacyAudioDecoder(private val context: Context) {
    /**
     * Returns the WAV bytes and the duration in milliseconds. It throws IllegalArgumentException
     * for empty input, input above 8,388,608 bytes or an unknown codec.
     */
    suspend fun toWav(codec: Int, chunks: List<ByteArray>): Pair<ByteArray, Long> {
        currentCoroutineContext().ensureActive()
        val totalBytes = chunks.sumOf { it.size.toLong() }
        require(totalBytes in 1L..8_388_608L) { "legacy_audio_budget" }
        // This fits in an Int because the total was capped just above.
        val input = ByteArray(totalBytes.toInt())
        var offset = 0
        chunks.forEach { chunk ->
            chunk.copyInto(input, offset)
            offset += chunk.size
        }
        try {
            val decoded = when (codec) {
                1 -> decodeAac(input)
                3 -> LegacyPcmDecoder.decode(input)
                else -> throw IllegalArgumentException("legacy_audio_codec")
            }
            try {
                currentCoroutineContext().ensureActive()
                val mono = Pcm16Conversion.toMono16k(decoded.pcm, decoded.sampleRate, decoded.channels)
                // For example, 32,000 bytes are 16,000 samples, giving 1,000 ms; integer division
                // drops any partial millisecond.
                try {
                    // Duration in milliseconds of 16 kHz mono 16-bit PCM.
                    return WavEncoder.pcm16ToWav(mono) to (mono.size / 2L * 1_000L / 16_000L)
                } finally {
                    mono.fill(0)
                }
            } finally {
                decoded.pcm.fill(0)
            }
        } finally {
            input.fill(0)
        }
    }

    private suspend fun decodeAac(bytes: ByteArray): LegacyPcmDecoder.Audio {
        // The extractor is given a file path here, so the bytes pass through a temp file in the
        // cache directory that the outer finally deletes.
        val file = File.createTempFile("legacy-audio-", ".aac", context.cacheDir)
        val extractor = MediaExtractor()
        var decoder: MediaCodec? = null
        var pcm: ByteArray? = null
        try {
            file.writeBytes(bytes)
            extractor.setDataSource(file.absolutePath)
            val track = (0 until extractor.trackCount).firstOrNull {
                extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME) == MediaFormat.MIMETYPE_AUDIO_AAC
            } ?: throw IllegalArgumentException("legacy_aac_track")
            val format = extractor.getTrackFormat(track)
            var sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            var channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            // Rates outside 8–48 kHz and channel counts outside 1–2 are rejected before a codec is
            // created. A declared duration must lie between 1 µs and 60 s.
            require(sampleRate in 8_000..48_000 && channels in 1..2) { "legacy_aac_format" }
            if (format.containsKey(MediaFormat.KEY_DURATION)) {
                val durationUs = format.getLong(MediaFormat.KEY_DURATION)
                require(durationUs in 1L..60_000_000L) { "legacy_audio_duration" }
            }
            // 16-bit output is requested so the byte counts below are two bytes per sample per
            // channel.
            format.setInteger(MediaFormat.KEY_PCM_ENCODING, android.media.AudioFormat.ENCODING_PCM_16BIT)
            extractor.selectTrack(track)
            decoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
            decoder.configure(format, null, null, 0)
            decoder.start()
            // Room for 60 s of 48 kHz stereo 16-bit PCM.
            val output = ByteArray(11_520_000)
            pcm = output
            val info = MediaCodec.BufferInfo()
            var written = 0
            var inputEnded = false
            // This is an overall 15 s wall-clock limit. Each dequeue waits at most 10 ms, so the
            // loop keeps rechecking cancellation and the deadline.
            val deadline = System.nanoTime() + 15_000_000_000L
            while (true) {
                currentCoroutineContext().ensureActive()
                require(System.nanoTime() < deadline) { "legacy_aac_timeout" }
                if (!inputEnded) {
                    val inputIndex = decoder.dequeueInputBuffer(10_000)
                    if (inputIndex >= 0) {
                        val inputBuffer = requireNotNull(decoder.getInputBuffer(inputIndex)).also { it.clear() }
                        val size = extractor.readSampleData(inputBuffer, 0)
                        if (size < 0) {
                            // When the extractor runs dry, an empty end-of-stream buffer is queued
                            // and input stops. The loop then only drains output until the codec
                            // reports the flag back.
                            decoder.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputEnded = true
                        } else {
                            decoder.queueInputBuffer(inputIndex, 0, size, extractor.sampleTime, 0)
                            extractor.advance()
                        }
                    }
                }
                when (val outputIndex = decoder.dequeueOutputBuffer(info, 10_000)) {
                    MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        val changed = decoder.outputFormat
                        val changedRate = changed.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                        val changedChannels = changed.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                        // A format change is accepted freely before any PCM is written. After that
                        // it must keep the same rate and channels, so the buffer holds a single
                        // format.
                        require(changedRate in 8_000..48_000 && changedChannels in 1..2 && (written == 0 || (changedRate == sampleRate && changedChannels == channels))) { "legacy_aac_format_change" }
                        if (changed.containsKey(MediaFormat.KEY_PCM_ENCODING)) {
                            require(changed.getInteger(MediaFormat.KEY_PCM_ENCODING) == android.media.AudioFormat.ENCODING_PCM_16BIT) { "legacy_aac_pcm_encoding" }
                        }
                        sampleRate = changedRate
                        channels = changedChannels
                    }
                    in 0..Int.MAX_VALUE -> {
                        // For 44.1 kHz stereo the cap below is 44,100 * 2 * 2 * 60 = 10,584,000
                        // bytes, which stays within the 11,520,000-byte buffer.
                        try {
                            // Codec-config buffers carry no samples and are skipped.
                            if (info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
                                // At most 60 s of 16-bit PCM at the current format.
                                require(written + info.size.toLong() <= sampleRate * channels * 2 * 60L) { "legacy_audio_duration" }
                                val outputBuffer = requireNotNull(decoder.getOutputBuffer(outputIndex))
                                val chunk = outputBuffer.duplicate()
                                chunk.position(info.offset)
                                chunk.limit(info.offset + info.size)
                                chunk.get(output, written, info.size)
                                written += info.size
                            }
                        } finally {
                            // The buffer is released in finally so that a failed size check still
                            // returns it to the codec.
                            decoder.releaseOutputBuffer(outputIndex, false)
                        }
                        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                            // The total must be non-zero and a whole number of frames, for example
                            // a multiple of 4 bytes for stereo.
                            require(written > 0 && written % (channels * 2) == 0) { "legacy_aac_empty" }
                            // The bytes are copied out because the working buffer is wiped in the
                            // finally below.
                            val result = output.copyOf(written)
                            return LegacyPcmDecoder.Audio(result, sampleRate, channels)
                        }
                    }
                    else -> Unit
                }
            }
        } finally {
            // The working buffer is cleared on every exit. The nested finally blocks let each
            // release run even if an earlier one throws.
            pcm?.fill(0)
            try {
                decoder?.release()
            } finally {
                try {
                    extractor.release()
                } finally {
                    file.delete()
                }
            }
        }
    }
}
