package com.belmevo.app.ble

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest

/** A signed MCUboot image of [body]: its header, the body, then the TLV trailer with the SHA-256 of both and a signature. */
internal fun mcubootImage(body: ByteArray): ByteArray {
    fun le(size: Int) = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)
    fun tlv(type: Int, value: ByteArray) = byteArrayOf(type.toByte(), 0) + le(2).putShort(value.size.toShort()).array() + value
    val signed = le(32).putInt(0x96f3b83d.toInt()).putInt(0).putShort(32).putShort(0).putInt(body.size).array() + body
    val entries = tlv(0x10, MessageDigest.getInstance("SHA-256").digest(signed)) + tlv(0x22, ByteArray(64) { 7 })
    return signed + le(4).putShort(0x6907).putShort((4 + entries.size).toShort()).array() + entries
}
