/*
 * Wraps a 16-byte recording id as checked lowercase hex, and rebuilds the bytes or a UUID string
 * from that hex on every access.
 */
package com.belmevo.app.ring

import java.nio.ByteBuffer
import java.util.UUID

/** 16-byte recording id held as 32 lowercase hex characters. */
data class RecordingId(val hex: String) {
  constructor(bytes: ByteArray) : this(bytes.also { require(it.size == 16) }.joinToString(separator = "") { "%02x".format(it.toInt() and 0xff) })
  init {
    require(hex.length == 32 && hex.all { it in '0'..'9' || it in 'a'..'f' }) { "recording id" }
  }
  val bytes: ByteArray
    get() = ByteArray(16) { index -> hex.substring(index * 2, index * 2 + 2).toInt(16).toByte() }
  /**
   * The first eight bytes become the UUID's high half and the last eight its low half, both read
   * big-endian, which is ByteBuffer's default order.
   */
  val uuid: String
    get() = ByteBuffer.wrap(bytes).let { UUID(it.long, it.long).toString() }
}
