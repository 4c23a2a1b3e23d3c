/*
 * Stateless rules for tying a scanned BLE device to an owned entry, judging failed binding
 * requests, timing retries and picking the next BleBindingStatus. The helpers share no state, so
 * they can be called in any order.
 */
package com.belmevo.app.ble

import com.belmevo.app.data.model.DeviceInfo

object BleOwnershipPolicy {
    const val MAX_RETRIES = 3
    private val httpStatus = Regex("^HTTP (\\d{3})")

    /** Resolve ownership by hardware identity; legacy entries without one are matched by BLE or mapped device ID. */
    fun match(hardwareId: String, devices: List<DeviceInfo>, mappedDeviceId: String?): BleOwnershipMatch {
        val exact = devices.firstOrNull { it.hardwareId.equals(hardwareId, ignoreCase = true) }
        val legacy = exact ?: devices.firstOrNull {
            it.hardwareId == null && isLegacyMatch(it, hardwareId, mappedDeviceId)
        }
        // The scanned ID joins the known list only when it matched an entry with no hardware ID,
        // so an exact match adds no second copy.
        val known = devices.mapNotNull { it.hardwareId } +
            listOfNotNull(hardwareId.takeIf { legacy != null && legacy.hardwareId == null })
        return BleOwnershipMatch(legacy, known)
    }

    private fun isLegacyMatch(device: DeviceInfo, hardwareId: String, mappedDeviceId: String?): Boolean =
        device.bleDeviceId.equals(hardwareId, ignoreCase = true) ||
            (mappedDeviceId != null && device.id == mappedDeviceId)

    /** Classify failures by HTTP status; unknown failures are retryable. */
    fun classify(error: Throwable): BleBindingFailure {
        // Only a status at the very start of the message counts; a null message or one without it
        // gives null and ends as RETRYABLE.
        val status = httpStatus.find(error.message.orEmpty())?.groupValues?.get(1)?.toIntOrNull()
        return when {
            status == 409 -> BleBindingFailure.FOREIGN
            status == 428 -> BleBindingFailure.PAIRING_EXPIRED
            // Any other code below 500, such as 404, is FATAL; 408, 429 and 5xx such as 503 stay
            // RETRYABLE.
            status != null && status < 500 && status != 408 && status != 429 -> BleBindingFailure.FATAL
            else -> BleBindingFailure.RETRYABLE
        }
    }

    /**
     * Attempt 0 gives 2000, 1 gives 4000 and 2 gives 8000 ms; attempt 3 or a negative one gives
     * null.
     */
    fun retryDelayMs(attempt: Int): Long? =
        if (attempt !in 0 until MAX_RETRIES) null else 2_000L shl attempt

    /** Reject tickets from another generation, account, or device. */
    fun isCurrent(expected: BleResolutionTicket, current: BleResolutionTicket?): Boolean =
        current != null && expected.generation == current.generation &&
            expected.account == current.account &&
            expected.hardwareId.equals(current.hardwareId, ignoreCase = true)

    /**
     * Passes any status when no nonce is known to be expired, and drops one whose nonce equals the
     * expired nonce.
     */
    fun freshPairing(status: BlePairingStatus?, expiredNonce: String?): BlePairingStatus? =
        status?.takeIf { expiredNonce == null || it.pairingNonce != expiredNonce }

    fun progressStatus(current: BleBindingStatus?): BleBindingStatus =
        when (current) {
            // These three are kept; any other value, null included, becomes VERIFYING.
            BleBindingStatus.WAIT_FOR_PAIRING,
            BleBindingStatus.PAIRING_EXPIRED,
            BleBindingStatus.RETRYING -> current
            else -> BleBindingStatus.VERIFYING
        }

    fun waitingStatus(current: BleBindingStatus?): BleBindingStatus? =
        if (current == BleBindingStatus.PAIRING_EXPIRED)
            current
        else
            BleBindingStatus.WAIT_FOR_PAIRING

    /**
     * Only NOT_OWNED survives; every other status, null too, becomes null.
     */
    fun statusAfterDisconnect(current: BleBindingStatus?): BleBindingStatus? =
        current.takeIf { it == BleBindingStatus.NOT_OWNED }
}
