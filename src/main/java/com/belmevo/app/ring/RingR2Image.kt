/*
 * Validates an image container and wraps its bytes with their SHA-256 digest and an 8-byte version
 * field. parse checks, in order, a 2048-byte header, a payload of the declared size, a record
 * block after the payload, and a record footer that must end exactly at the end of the data. Any
 * mismatch returns null rather than throwing.
 */
package com.belmevo.app.ring

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

class RingR2Image private constructor(
    val bytes: ByteArray,
    val digest: ByteArray,
    val version: ByteArray,
) {
    companion object {
        @Throws(NoSuchAlgorithmException::class)
        fun parse(input: ByteArray): RingR2Image? {
            // Parsing works on a copy, so later changes to input cannot alter the stored bytes or
            // the digest.
            val data = input.copyOf()
            // Fixed 2048-byte header with magic and reserved fields.
            if (data.size !in 2048..614_400 || r2u32(data, 0) != 0x96F3_B83DL ||
                r2u32(data, 4) != 0L || r2u16(data, 8) != 2048 || r2u32(data, 16) != 0L
            ) {
                return null
            }
            val imageSize = r2u32(data, 12)
            val version = r2u16(data, 10)
            // The header value read into version is used as the metadata block's total length, 4
            // to 256 bytes.
            if (imageSize <= 0L || imageSize > data.size - 2048L || version !in 4..256) {
                return null
            }

            // Metadata block after the image, made of id/length records.
            val imageOffset = imageSize.toInt()
            var offset = imageOffset + 2048
            // The block starts right after the image, and its first two fields must be the marker
            // and a length equal to that header value.
            if (offset > data.size - version - 4 ||
                r2u16(data, offset) != 0x6908 ||
                r2u16(data, offset + 2) != version
            ) {
                return null
            }
            // position is the block's end, and records start after the block's 4-byte header. For
            // example, image size 1000 and length 20 give a block at 3048, with records from 3052
            // to 3068.
            var position = offset + version
            offset = imageOffset + 2052
            var meta = false
            while (offset < position) {
                if (position - offset < 4) return null
                val id = r2u16(data, offset)
                val length = r2u16(data, offset + 2)
                offset += 4
                if (length > position - offset) return null
                if (id == 0xA0) {
                    // Record 0xA0 must appear exactly once and hold exactly this ASCII text.
                    if (meta || !data.copyOfRange(offset, offset + length)
                            .contentEquals("R2N54T1R7".toByteArray(Charsets.US_ASCII))
                    ) return null
                    meta = true
                }
                offset += length
            }
            // Footer that must end exactly at the end of the file and hold each record once.
            if (!meta || r2u16(data, position) != 0x6907) return null
            val footer = r2u16(data, position + 2)
            // footer counts its own 4-byte header, so footer + position must equal the data size.
            if (footer !in 4..1024 || footer + position != data.size) return null
            offset = position + 4
            val seen = mutableSetOf<Int>()
            while (offset < data.size) {
                if (data.size - offset < 4) return null
                val id = r2u16(data, offset)
                val length = r2u16(data, offset + 2)
                offset += 4
                // Only four ids are allowed, each at most once. Three of them carry 64 bytes, and
                // 0x0025 carries one byte that must be 1.
                if (id !in setOf(0x0001, 0x0012, 0x0024, 0x0025) ||
                    !seen.add(id) || length > data.size - offset ||
                    length != (if (id == 0x0025) 1 else 64) ||
                    id == 0x0025 && data[offset] != 0x01.toByte()
                ) return null
                offset += length
            }
            if (seen.size != 4) return null
            // The version field copies header bytes 20 through 27.
            return RingR2Image(
                data,
                MessageDigest.getInstance("SHA-256").digest(data),
                data.copyOfRange(20, 28),
            )
        }
    }

    val versionLabel: String get() = RingR2Report.versionLabel(version)
}
