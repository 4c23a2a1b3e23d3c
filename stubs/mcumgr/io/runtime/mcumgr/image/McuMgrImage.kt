// Stand-in for mcumgr-android's MCUboot image parser (see io/runtime/mcumgr/McuMgrTransport.kt).
package io.runtime.mcumgr.image

import io.runtime.mcumgr.exception.McuMgrException

/** An MCUboot image: a header, the binary, then the TLV trailer that holds its hash and signature. */
class McuMgrImage private constructor(val data: ByteArray, val hash: ByteArray, val tlv: McuMgrImageTlv) {
    companion object {
        private const val IMAGE_MAGIC = 0x96f3b83dL
        private const val TLV_INFO_MAGIC = 0x6907
        private const val PROTECTED_TLV_INFO_MAGIC = 0x6908
        private val HASH_TYPES = setOf(0x10, 0x11, 0x12)

        @JvmStatic
        fun fromBytes(data: ByteArray): McuMgrImage {
            if (data.size < 32 || u32(data, 0) != IMAGE_MAGIC) throw McuMgrException("Invalid image magic")
            val headerSize = u16(data, 8)
            val protectedSize = u16(data, 10)
            val imageSize = u32(data, 12)
            var offset = headerSize.toLong() + imageSize
            if (protectedSize > 0) {
                if (offset + 4 > data.size || u16(data, offset.toInt()) != PROTECTED_TLV_INFO_MAGIC) {
                    throw McuMgrException("Invalid protected TLV area")
                }
                offset += protectedSize
            }
            if (offset + 4 > data.size || u16(data, offset.toInt()) != TLV_INFO_MAGIC) {
                throw McuMgrException("Invalid TLV area")
            }
            val end = offset + u16(data, offset.toInt() + 2)
            if (end > data.size) throw McuMgrException("Truncated TLV area")
            val entries = mutableListOf<McuMgrImageTlv.Entry>()
            var position = offset.toInt() + 4
            while (position + 4 <= end) {
                val length = u16(data, position + 2)
                if (position + 4 + length > end) throw McuMgrException("Truncated TLV entry")
                entries += McuMgrImageTlv.Entry(data[position], data.copyOfRange(position + 4, position + 4 + length))
                position += 4 + length
            }
            val hash = entries.firstOrNull { (it.type.toInt() and 0xff) in HASH_TYPES }?.value
                ?: throw McuMgrException("Image has no hash")
            return McuMgrImage(data, hash, McuMgrImageTlv(entries))
        }

        private fun u16(data: ByteArray, at: Int): Int =
            (data[at].toInt() and 0xff) or ((data[at + 1].toInt() and 0xff) shl 8)

        private fun u32(data: ByteArray, at: Int): Long =
            u16(data, at).toLong() or (u16(data, at + 2).toLong() shl 16)
    }
}

/** The unprotected TLV entries after an image. */
class McuMgrImageTlv(val trailerEntries: List<Entry>) {
    class Entry(val type: Byte, val value: ByteArray)
}
