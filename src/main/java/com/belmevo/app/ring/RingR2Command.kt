/*
 * Builds little-endian command frames: an opcode byte, the request id truncated to 32 bits, then
 * fields specific to the opcode.
 */
package com.belmevo.app.ring

import java.nio.ByteBuffer
import java.nio.ByteOrder

internal object RingR2Command {
    fun simple(op: Int, request: Long): ByteArray = buffer(5)
        .put(op.toByte())
        .putInt(request.toInt())
        .array()

    /**
     * 41 bytes: the opcode, the request, the 4-byte image length and the 32-byte SHA-256 digest.
     */
    fun begin(image: RingR2Image, request: Long): ByteArray = buffer(41)
        .put(0x2A)
        .putInt(request.toInt())
        .putInt(image.bytes.size)
        .put(image.digest)
        .array()

    fun chunk(image: RingR2Image, request: Long, offset: Int, maximum: Int): ByteArray? {
        // Offsets must be 16-aligned and inside the image, and the maximum must be a multiple of
        // 16 from 32 to 224; otherwise the result is null.
        if (offset < 0 || offset >= image.bytes.size || offset % 16 != 0 ||
            maximum !in 32..224 || maximum % 16 != 0
        ) {
            return null
        }
        // The last chunk may be shorter: a 100-byte image at offset 96 with maximum 64 carries 4
        // bytes in a 13-byte frame.
        val count = minOf(maximum, image.bytes.size - offset)
        return buffer(9 + count)
            .put(0x2B)
            .putInt(request.toInt())
            .putInt(offset)
            .put(image.bytes, offset, count)
            .array()
    }

    private fun buffer(size: Int): ByteBuffer =
        ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)
}
