/*
 * Rebuilds audio chunks from packets with a little-endian header. A packet without the slice flag
 * clears any pending state and goes straight to RingProtocol.parseAudio. Slices of one chunk fill
 * bytes, and present marks each filled position. When every position is set, a copy of the buffer
 * is checked and returned, and the state is cleared. A mismatched offset or digest, or overlapping
 * bytes that disagree, discard the partial chunk.
 */
package com.belmevo.app.ring

import java.nio.ByteBuffer
import java.nio.ByteOrder

class RingAudioAssembler {
  private var id: RecordingId? = null
  private var index = 0L
  private var offset = 0L
  private var hash = 0L
  private var bytes = ByteArray(0)
  private var present = BooleanArray(0)

  fun reset() { id = null; bytes = byteArrayOf(); present = booleanArrayOf() }

  fun receive(data: ByteArray): RingProtocol.AudioChunk? {
    if (data.size < 30) return null
    val b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
    val flagsAndChunk = b.getShort(24).toInt()
    val isSlice = (flagsAndChunk and 0x8000) != 0
    // The top bit of the short at byte 24 flags a slice, and its low 15 bits give the slice
    // length.
    if (!isSlice) {
      reset()
      return RingProtocol.parseAudio(data)?.takeIf(RingProtocol.AudioChunk::valid)
    }
    if (data.size < 34) return null
    val sliceLen = flagsAndChunk and 0x7fff
    val sliceOff = b.getShort(30).toInt() and 0xffff
    val totalSlices = b.getShort(32).toInt() and 0xffff
    val idx = b.getInt(16).toLong() and 0xffff_ffff
    val off = b.getInt(20).toLong() and 0xffff_ffff
    val digest = b.getInt(26).toLong() and 0xffff_ffff
    // The payload must exactly fill the packet after the 34-byte header and fit inside
    // totalSlices.
    if (sliceLen <= 0 || data.size != 34 + sliceLen ||
      totalSlices !in 1..256 || sliceOff + sliceLen > totalSlices ||
      idx >= 2048L || off + totalSlices > 524288L) return null
    val nextId = RecordingId(data.copyOfRange(0, 16))
    // A new id or index starts a fresh buffer, so an unfinished earlier chunk is dropped without
    // notice.
    if (id != nextId || index != idx) {
      id = nextId; index = idx; offset = off; hash = digest
      bytes = ByteArray(totalSlices); present = BooleanArray(totalSlices)
    }
    if (offset != off || hash != digest || bytes.size != totalSlices) { reset(); return null }
    for (i in 0 until sliceLen) {
      val dst = sliceOff + i
      // Overlapping slices may repeat a byte only with the same value.
      if (present[dst] && bytes[dst] != data[34 + i]) { reset(); return null }
      bytes[dst] = data[34 + i]; present[dst] = true
    }
    if (present.any { !it }) return null
    val chunk = RingProtocol.AudioChunk(nextId, index, offset, bytes.copyOf(), hash)
    reset()
    return chunk.takeIf(RingProtocol.AudioChunk::valid)
  }
}
