/*
 * Reassembles one audio transfer from BLE packets: a start packet fixes the codec and expected
 * size, data packets store payloads by 16-bit frame index, and an end packet checks that indices
 * are contiguous and that a frame count or CRC32 matches before handing out the frames in order.
 * Every public entry point is synchronized, and the private handlers rely on that lock. A
 * malformed or over-limit packet resets all state and yields Rejected, while packets outside a
 * transfer yield Ignored. finishOnTimeout lets a caller close a stalled transfer.
 */
package com.belmevo.app.ble

import java.util.zip.CRC32

class BleAudioAssembler(
    private val maxBufferedBytes: Int = 8 * 1024 * 1024,
    private val maxFrames: Int = 24_000,
) {
    sealed interface Event {
        data class Started(val codec: Int, val isOpus: Boolean, val expectedSize: Long): Event
        data object Data : Event
        data class Completed(
            val frames: List<ByteArray>,
            val codec: Int,
            val isOpus: Boolean,
            val expectedFrameCount: Long,
        ) : Event
        data object Ignored : Event
        data object Rejected : Event
    }

    /**
     * Sorted by frame index, so values iterate in playback order and the contiguity check can
     * compare keys with positions.
     */
    private val frames = sortedMapOf<Int, ByteArray>()
    /**
     * Running sum of stored payload sizes, kept at or below maxBufferedBytes.
     */
    private var bufferedBytes = 0
    private var receiving = false
    private var codec = 0
    private var expectedSize = 0L

    val isReceiving: Boolean
        @Synchronized get() = receiving

    init {
        require(maxBufferedBytes > 0 && maxFrames > 0)
    }

    @Synchronized fun reset() {
        frames.values.forEach { it.fill(0) }
        frames.clear()
        bufferedBytes = 0
        receiving = false
        codec = 0
        expectedSize = 0L
    }

    // First byte selects the packet type: 1 = start, 2 = data, 3 = end.
    @Synchronized fun handlePacket(data: ByteArray): Event {
        if (data.isEmpty()) return Event.Ignored
        return when (data[0].toInt() and 0xff) {
            0x01 -> handleStart(data)
            0x02 -> handleData(data)
            0x03 -> handleEnd(data)
            else -> Event.Ignored
        }
    }

    private fun handleStart(data: ByteArray): Event {
        if (data.size !in 5..6) { reset(); return Event.Rejected }
        // Six bytes carry a codec byte and then a big-endian 32-bit size, while five bytes carry
        // only the size; either way a new start discards any transfer in progress.
        if (data.size >= 6) {
            codec = data[1].toInt() and 0xff
            expectedSize = readUInt32BE(data, 2)
        } else {
            // Short start packets carry no codec byte and default to codec 1.
            codec = 1
            expectedSize = readUInt32BE(data, 1)
        }
        frames.values.forEach { it.fill(0) }
        frames.clear()
        bufferedBytes = 0
        // Only codecs 20, 3 and 1 are accepted, and the announced size must fit under the buffer
        // cap.
        if (expectedSize > maxBufferedBytes || codec !in setOf(20, 3, 1)) {
            reset()
            return Event.Rejected
        }
        receiving = true
        return Event.Started(codec, codec == 20, expectedSize)
    }

    private fun handleData(data: ByteArray): Event {
        if (data.size < 4 || !receiving) return Event.Ignored
        val frameIndex = readUInt16BE(data, 1)
        val previous = frames[frameIndex]
        // A duplicate index has its old size subtracted first; for example, 100 bytes buffered, an
        // old frame of 10 bytes and a new 13-byte packet with 3 header bytes stays at 100.
        val projected = bufferedBytes.toLong() - (previous?.size ?: 0) + data.size - 3L
        // The frame-count cap applies only to new indices, because a duplicate does not grow the
        // map.
        if (projected > maxBufferedBytes || (previous == null && frames.size >= maxFrames)) {
            reset()
            return Event.Rejected
        }
        // The copy skips the type byte and the 2-byte index, and the replaced array is zeroed only
        // after the new one is in place.
        frames[frameIndex] = data.copyOfRange(3, data.size)
        previous?.fill(0)
        bufferedBytes = projected.toInt()
        return Event.Data
    }

    private fun handleEnd(data: ByteArray): Event {
        if (!receiving) return Event.Ignored
        if (data.size != 5 || frames.isEmpty()) {
            reset()
            return Event.Rejected
        }
        // Frame indices must be contiguous starting at 0.
        if (frames.keys.withIndex().any { (index, key) -> key != index }) {
            reset()
            return Event.Rejected
        }
        val expected = readUInt32BE(data, 1)
        // Codec 20 sends a frame count in the end packet; other codecs send a CRC32 of the payload.
        val isOpus = codec == 20
        if (isOpus) {
            if (expected != frames.size.toLong()) {
                reset()
                return Event.Rejected
            }
        } else {
            val crc = CRC32()
            frames.values.forEach { crc.update(it) }
            // Both the byte count announced in the start packet and the CRC over the frames in
            // index order must match.
            if (expectedSize != bufferedBytes.toLong() || expected != crc.value) { reset(); return Event.Rejected }
        }
        receiving = false
        return Event.Completed(frames.values.toList(), codec, isOpus, if (isOpus) expected else 0L)
            .also { frames.clear(); bufferedBytes = 0 }
    }

    /**
     * Closes a stalled transfer from whatever contiguous frames arrived; with no end packet to
     * compare against, expectedFrameCount is 0.
     */
    @Synchronized fun finishOnTimeout(): Event {
        if (!receiving) return Event.Ignored
        if (frames.isEmpty() || frames.keys.withIndex().any { (index, key) -> key != index }) {
            reset()
            return Event.Rejected
        }
        val isOpus = codec == 20
        return Event.Completed(frames.values.toList(), codec, isOpus, 0L).also {
            receiving = false
            frames.clear()
            bufferedBytes = 0
        }
    }

    private fun readUInt16BE(data: ByteArray, offset: Int): Int =
        ((data[offset].toInt() and 0xff) shl 8) or (data[offset + 1].toInt() and 0xff)

    private fun readUInt32BE(data: ByteArray, offset: Int): Long =
        ((data[offset].toLong() and 0xff) shl 24) or
            ((data[offset + 1].toLong() and 0xff) shl 16) or
            ((data[offset + 2].toLong() and 0xff) shl 8) or
            (data[offset + 3].toLong() and 0xff)
}
