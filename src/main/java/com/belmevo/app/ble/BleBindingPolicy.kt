package com.belmevo.app.ble

/**
 * Binding rules shared by the pendant and the ring. The pairing record is 20 bytes: version 1,
 * a flags byte (bit 0: the pairing window is open), the seconds left in the window as a
 * little-endian u16, then the window's 16-byte nonce.
 */
object BleBindingPolicy {
    private const val PAIRING_RECORD_BYTES = 20
    private const val PAIRING_COMPLETE = 0x30

    /** The pairing advertisement's service data carries the same window flag in its first byte. */
    fun isPairableAdvertisement(serviceData: ByteArray?): Boolean =
        serviceData != null && serviceData.isNotEmpty() && serviceData[0].toInt() and 0x01 != 0

    /** The open pairing window, or null when the record is malformed or the window is closed. */
    fun parsePairingStatus(record: ByteArray): BlePairingStatus? {
        if (record.size != PAIRING_RECORD_BYTES || record[0].toInt() != 1 || record[1].toInt() and 0x01 == 0) return null
        val remaining = (record[2].toInt() and 0xff) or ((record[3].toInt() and 0xff) shl 8)
        if (remaining == 0) return null
        val nonce = record.copyOfRange(4, PAIRING_RECORD_BYTES).joinToString("") { "%02x".format(it.toInt() and 0xff) }
        return BlePairingStatus(remaining, nonce)
    }

    /** Owned hardware is restored whatever the purpose; anything else binds only on an explicit add. */
    fun decide(
        advertisedHardwareId: String,
        ownedHardwareIds: List<String>,
        purpose: BleConnectionPurpose,
        pairingStatus: BlePairingStatus?,
    ): BleBindingDecision = when {
        ownedHardwareIds.any { it.equals(advertisedHardwareId, ignoreCase = true) } -> BleBindingDecision.RestoreOwned
        purpose != BleConnectionPurpose.EXPLICIT_NEW_BINDING -> BleBindingDecision.RejectUnknown
        pairingStatus == null -> BleBindingDecision.WaitForPhysicalPairing
        else -> BleBindingDecision.Bind(pairingStatus.pairingNonce)
    }

    /** Written to the control characteristic once the cloud accepted the bind: 0x30 and the nonce. */
    fun pairingCompletionOpcode(decision: BleBindingDecision.Bind): ByteArray =
        byteArrayOf(PAIRING_COMPLETE.toByte()) +
            ByteArray(decision.pairingNonce.length / 2) { decision.pairingNonce.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
}
