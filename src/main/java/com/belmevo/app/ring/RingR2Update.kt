/*
 * Reads little-endian unsigned 16-bit and 32-bit values from a byte array at an offset.
 */
package com.belmevo.app.ring

internal fun r2u16(b: ByteArray, at: Int) = (b[at].toInt() and 0xff) or ((b[at + 1].toInt() and 0xff) shl 8)
internal fun r2u32(b: ByteArray, at: Int) = r2u16(b, at).toLong() or (r2u16(b, at + 2).toLong() shl 16)
