/*
 * Walks a record one length prefix at a time, copying each frame out and keeping the last type-1
 * warning offset it meets, while durationMs counts frames at 20 ms each.
 */
package com.belmevo.app.ring

/**
 * Splits a record into length-prefixed frames. A 0xFF prefix introduces a 5-byte extension;
 * type 1 carries a little-endian 32-bit warning offset.
 */
object RingAudio {
  data class Parsed(val frames: List<ByteArray>, val warningAtMs: Long?)
  const val FRAME_MS = 20

  fun parse(record: ByteArray): Parsed? {
    var pos = 0
    var warning: Long? = null
    val frames = ArrayList<ByteArray>(record.size / 61 + 1)
    while (pos < record.size) {
      val lacing = record[pos++].toInt() and 0xff
      if (lacing == 255) {
        // An extension needs five more bytes after its 0xFF prefix, so a cut-off one rejects the
        // whole record as null.
        if (pos + 5 > record.size) return null
        if (record[pos] == 1.toByte()) {
          warning = (record[pos + 1].toLong() and 255) or ((record[pos + 2].toLong() and 255) shl 8) or
            ((record[pos + 3].toLong() and 255) shl 16) or ((record[pos + 4].toLong() and 255) shl 24)
        }
        pos += 5
        continue
      }
      // A zero length or a frame running past the end also rejects the record; e.g. bytes 02 aa bb
      // 01 cc give two frames, 40 ms.
      if (lacing == 0 || pos + lacing > record.size) return null
      frames.add(record.copyOfRange(pos, pos + lacing))
      pos += lacing
    }
    return Parsed(frames, warning)
  }
  fun durationMs(p: Parsed): Long = p.frames.size.toLong() * FRAME_MS
}
