/*
 * Checks the pure decision functions behind pendant binding. These parse the pairing record and
 * advertisement, choose what a connection may do, classify ownership errors and hold back firmware
 * updates. No Bluetooth or server is involved: each case is one input and its expected answer.
 */
package com.belmevo.app.ble

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class BleBindingPolicyTest {
    /**
     * A 20-byte pairing record. Byte 0 is 1, byte 1 holds the flags, bytes 2 and 3 the seconds low
     * byte first, and bytes 4 to 19 the nonce 0 to 15. For example, 300 seconds gives 0x2C, 0x01.
     */
    private fun record(flags: Int, seconds: Int) = ByteArray(20).also {
        it[0] = 1; it[1] = flags.toByte(); it[2] = seconds.toByte(); it[3] = (seconds shr 8).toByte()
        for (i in 4 until 20) it[i] = (i - 4).toByte()
    }

    @Test
    fun pairingRecordGivesTheOpenWindowAndItsNonce() {
        val status = BleBindingPolicy.parsePairingStatus(record(1, 300))!!
        assertEquals(300, status.remainingSeconds)
        assertEquals("000102030405060708090a0b0c0d0e0f", status.pairingNonce)
        // No window is reported without flag bit 0, with zero seconds, or when the record is one
        // byte short.
        assertNull(BleBindingPolicy.parsePairingStatus(record(0, 300)))
        assertNull(BleBindingPolicy.parsePairingStatus(record(1, 0)))
        assertNull(BleBindingPolicy.parsePairingStatus(record(1, 5).copyOf(19)))
        assertTrue(BleBindingPolicy.isPairableAdvertisement(byteArrayOf(1)))
        assertFalse(BleBindingPolicy.isPairableAdvertisement(byteArrayOf(2)))
        assertFalse(BleBindingPolicy.isPairableAdvertisement(null))
    }

    @Test
    fun onlyAnExplicitAddWithAnOpenWindowBindsUnknownHardware() {
        val window = BlePairingStatus(30, "0f")
        fun decide(owned: List<String>, purpose: BleConnectionPurpose, pairing: BlePairingStatus?) =
            BleBindingPolicy.decide("AB12", owned, purpose, pairing)
        // Owned IDs match regardless of case: AB12 is restored because ab12 is owned.
        assertEquals(BleBindingDecision.RestoreOwned, decide(listOf("ab12"), BleConnectionPurpose.AUTOMATIC_RECONNECT, null))
        // An unknown device is refused for an owned reconnect even while its window is open; only
        // an explicit new binding may bind it.
        assertEquals(BleBindingDecision.RejectUnknown, decide(emptyList(), BleConnectionPurpose.OWNED_RECONNECT, window))
        assertEquals(BleBindingDecision.WaitForPhysicalPairing, decide(emptyList(), BleConnectionPurpose.EXPLICIT_NEW_BINDING, null))
        val bind = decide(listOf("other"), BleConnectionPurpose.EXPLICIT_NEW_BINDING, window)
        assertEquals(BleBindingDecision.Bind("0f"), bind)
        // The completion opcode is 0x30 followed by the nonce's bytes.
        assertArrayEquals(byteArrayOf(0x30, 0x0f), BleBindingPolicy.pairingCompletionOpcode(bind as BleBindingDecision.Bind))
    }

    @Test
    fun ownershipFailuresAreClassifiedByStatus() {
        // The status is read from the exception message; an IOException has none and counts as
        // retryable, like 429.
        assertEquals(BleBindingFailure.FOREIGN, BleOwnershipPolicy.classify(Exception("HTTP 409: bound")))
        assertEquals(BleBindingFailure.PAIRING_EXPIRED, BleOwnershipPolicy.classify(Exception("HTTP 428")))
        assertEquals(BleBindingFailure.FATAL, BleOwnershipPolicy.classify(Exception("HTTP 403")))
        assertEquals(BleBindingFailure.RETRYABLE, BleOwnershipPolicy.classify(Exception("HTTP 429")))
        assertEquals(BleBindingFailure.RETRYABLE, BleOwnershipPolicy.classify(java.io.IOException("reset")))
    }

    @Test
    fun firmwareNeedsAKnownSafePowerState() {
        val target = FirmwareTarget("u", "hw", "AA:BB", "pin-v3", "1.0", 1)
        // Empty power evidence blocks the update; even once the evidence allows it, a different
        // board still blocks it.
        assertEquals(FirmwareBlock.PowerUnknown, FirmwareUpdatePolicy.block(target, "pin-v3", FirmwarePowerEvidence(), true))
        assertEquals(FirmwareBlock.LowBattery, FirmwareUpdatePolicy.block(target, "pin-v3", FirmwarePowerEvidence(true, false, false), true))
        assertNull(FirmwareUpdatePolicy.block(target, "pin-v3", FirmwarePowerEvidence(true, true, false), true))
        assertEquals(FirmwareBlock.BoardMismatch, FirmwareUpdatePolicy.block(target, "pin-v2", FirmwarePowerEvidence(true, true, true), true))
    }
}
