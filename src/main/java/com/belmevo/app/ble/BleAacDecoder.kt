/*
 * Decodes compressed audio bytes into raw decoder output by writing them to a temporary cache
 * file, letting MediaExtractor select the first audio track, and pushing its samples through a
 * MediaCodec decoder. A single synchronous loop alternately queues input samples and drains output
 * buffers into a growing byte stream. Any failure yields an empty array, and cleanup always
 * releases the codec and extractor and deletes the temporary file.
 */
package com.belmevo.app.ble

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import java.io.ByteArrayOutputStream
import java.io.File

internal object BleAacDecoder {
    /**
     * Output cap of 20,971,520 bytes. It is checked before each pass, so the result can stop short
     * of the end of the stream or overshoot by one chunk.
     */
    private const val MAX_PCM_BYTES = 20 * 1024 * 1024
    /**
     * Ten milliseconds, used for both input and output dequeues.
     */
    private const val INPUT_TIMEOUT_US = 10_000L

    fun decode(context: Context, encoded: ByteArray): ByteArray {
        if (encoded.isEmpty()) return ByteArray(0)
        // If the temporary file cannot be created or written, this returns an empty array before
        // any codec exists.
        val input = runCatching {
            File.createTempFile("quanemex-ble-", ".aac", context.cacheDir).apply {
                writeBytes(encoded)
            }
        }.getOrElse { return ByteArray(0) }

        // These are nullable and declared outside try, so finally can release whichever was
        // created, even if a later step throws.
        var extractor: MediaExtractor? = null
        var codec: MediaCodec? = null
        return try {
            val localExtractor = MediaExtractor().also { extractor = it }
            localExtractor.setDataSource(input.absolutePath)
            // Takes the lowest-index track whose MIME type starts with "audio/". If no track
            // matches, the result is empty, and finally still cleans up.
            val trackIndex = (0 until localExtractor.trackCount).firstOrNull { index ->
                localExtractor.getTrackFormat(index).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            } ?: return ByteArray(0)
            val format = localExtractor.getTrackFormat(trackIndex)
            localExtractor.selectTrack(trackIndex)

            val mime = format.getString(MediaFormat.KEY_MIME) ?: return ByteArray(0)
            val localCodec = MediaCodec.createDecoderByType(mime).also { codec = it }
            localCodec.configure(format, null, null, 0)
            localCodec.start()

            val output = ByteArrayOutputStream(encoded.size * 2)
            val info = MediaCodec.BufferInfo()
            var inputDone = false
            var outputDone = false
            while (!outputDone && output.size() < MAX_PCM_BYTES) {
                if (!inputDone) {
                    // A negative index means no input buffer became free within the timeout. The
                    // loop then drains output instead of blocking.
                    val inputIndex = localCodec.dequeueInputBuffer(INPUT_TIMEOUT_US)
                    if (inputIndex >= 0) {
                        val buffer = localCodec.getInputBuffer(inputIndex)
                        // A null buffer counts as -1 and is treated as the end of input.
                        val sampleSize = buffer?.let { localExtractor.readSampleData(it, 0) } ?: -1
                        if (sampleSize < 0) {
                            // The empty end-of-stream buffer makes the codec flush. The matching
                            // flag on the output side ends the loop.
                            localCodec.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            localCodec.queueInputBuffer(inputIndex, 0, sampleSize, localExtractor.sampleTime, 0)
                            localExtractor.advance()
                        }
                    }
                }

                // Format changes and timeouts are skipped. Any other negative code fails the index
                // check below.
                when (val outputIndex = localCodec.dequeueOutputBuffer(info, INPUT_TIMEOUT_US)) {
                    MediaCodec.INFO_OUTPUT_FORMAT_CHANGED,
                    MediaCodec.INFO_TRY_AGAIN_LATER -> Unit
                    else -> if (outputIndex >= 0) {
                        val buffer = localCodec.getOutputBuffer(outputIndex)
                        if (buffer != null && info.size > 0) {
                            buffer.position(info.offset)
                            buffer.limit(info.offset + info.size)
                            val chunk = ByteArray(buffer.remaining())
                            buffer.get(chunk)
                            output.write(chunk)
                        }
                        // Released even when empty, so the codec does not run out of output
                        // buffers.
                        localCodec.releaseOutputBuffer(outputIndex, false)
                        if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            outputDone = true
                        }
                    }
                }
            }
            output.toByteArray()
        } catch (_: Exception) {
            ByteArray(0)
        } finally {
            // Each step is wrapped separately so that one failure, such as stopping a codec that
            // never started, does not skip the others.
            runCatching { codec?.stop() }
            runCatching { codec?.release() }
            runCatching { extractor?.release() }
            input.delete()
        }
    }
}
