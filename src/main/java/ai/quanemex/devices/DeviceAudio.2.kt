package ai.quanemex.devices

/**
 * Writes little-endian integers into a protocol buffer.
 */
internal fun ByteArray.writeU16(value: Int, offset: Int) {
    // Only the low 16 bits are written, and higher bits of value are discarded.
    this[offset] = value.toByte()
    this[offset + 1] = (value shr 8).toByte()
}

private fun ByteArray.writeU32(value: UInt, offset: Int) {
    // Least significant byte first, e.g. 0x12345678u is written as 78 56 34 12.
    this[offset] = value.toByte()
    this[offset + 1] = (value shr 8).toByte()
    this[offset + 2] = (value shr 16).toByte()
    this[offset + 3] = (value shr 24).toByte()
}

/**
 * Reads little-endian integers from a protocol buffer.
 */
internal fun ByteArray.readU16(offset: Int): Int = this[offset].u8 or (this[offset + 1].u8 shl 8)

/**
 * Masking each byte through u8 keeps sign extension out of the upper bits.
 */
internal fun ByteArray.readU32(offset: Int): UInt = (
    this[offset].u8.toUInt() or
        (this[offset + 1].u8.toUInt() shl 8) or
        (this[offset + 2].u8.toUInt() shl 16) or
        (this[offset + 3].u8.toUInt() shl 24)
    )

/**
 * Unsigned value of a byte.
 */
internal val Byte.u8: Int get() = toInt() and 0xFF
