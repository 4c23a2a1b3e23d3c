/*
 * Checks a firmware image: reads little-endian header fields, walks an optional protected TLV area
 * and a required TLV area after the image, and compares a SHA-256 of everything before that area
 * with its digest record. Each failure throws invalid_image, except a missing signature record,
 * which gives unsigned_image.
 */
package com.belmevo.app.ble

import java.security.MessageDigest

/** Checks image header and TLV structure, the SHA-256 digest, and that a signature TLV is present. */
object FirmwareImageEnvelope {
    private fun need(condition: Boolean) {
        if (!condition) throw FirmwareUpdateException("invalid_image")
    }

    private fun u16(bytes: ByteArray, offset: Int): Int {
        // The bounds check keeps both reads inside the array; bytes 0x34, 0x12 read as 0x1234.
        need(offset in 0..bytes.size - 2)
        return (bytes[offset].toInt() and 0xFF) or
            ((bytes[offset + 1].toInt() and 0xFF) shl 8)
    }

    private fun u32(bytes: ByteArray, offset: Int): Long =
        u16(bytes, offset).toLong() or (u16(bytes, offset + 2).toLong() shl 16)

    fun validate(data: ByteArray) {
        need(data.size in 32..(8 * 1024 * 1024))
        need(u32(data, 0) == 0x96f3b83dL)
        val headerSize = u16(data, 8)
        val protectedSize = u16(data, 10)
        val imageSize = u32(data, 12)
        // Summed as Long so a large imageSize cannot overflow; this also caps imageSize below 8
        // MiB, which makes the toInt below exact.
        need(headerSize >= 32 && imageSize > 0 && headerSize.toLong() + imageSize + protectedSize + 4 <= data.size)
        val protectedOffset = headerSize + imageSize.toInt()
        val signedEnd = protectedOffset + protectedSize
        var digest: ByteArray? = null
        var signed = false

        // An area has a 2-byte id and a 2-byte length that counts these 4 bytes, then records of a
        // type byte, a skipped byte, a 2-byte length and the value; returns the end offset.
        fun parseTlv(offset: Int, id: Int, length: Int? = null): Int {
            need(u16(data, offset) == id)
            val dataLen = u16(data, offset + 2).also {
                need(it >= 4 && it < 0x8000 && (length == null || it == length) && offset + it <= data.size)
            }
            val end = offset + dataLen
            var record = offset + 4
            while (record < end) {
                need(record + 4 <= end)
                val type = data[record].toInt() and 0xFF
                val valueLen = u16(data, record + 2)
                need(valueLen in 1..0x7fff && record + 4 + valueLen <= end)
                if (id == 0x6907 && type == 0x10) {
                    // Only one 32-byte digest record is allowed.
                    need(valueLen == 32 && digest == null)
                    digest = data.copyOfRange(record + 4, record + 4 + valueLen)
                }
                if (id == 0x6907 && type in setOf(0x20, 0x21, 0x22, 0x23, 0x24)) signed = true
                record += 4 + valueLen
            }
            return end
        }

        if (protectedSize > 0) parseTlv(protectedOffset, 0x6908, protectedSize)
        parseTlv(signedEnd, 0x6907)
        val expected = digest ?: throw FirmwareUpdateException("invalid_image")
        val actual = MessageDigest.getInstance("SHA-256")
        // The hash covers the header, image and protected area.
        actual.update(data, 0, signedEnd)
        need(MessageDigest.isEqual(expected, actual.digest()))
        if (!signed) throw FirmwareUpdateException("unsigned_image")
    }
}
