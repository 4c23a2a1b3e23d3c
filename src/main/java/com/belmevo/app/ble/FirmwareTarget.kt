/*
 * Identifies the account and connected device that a firmware lookup is for.
 */
package com.belmevo.app.ble

/** Account and connected device that a firmware update is looked up for. */
data class FirmwareTarget(
    val accountId: String,
    val hardwareId: String,
    val address: String,
    val hardwareRevision: String,
    val currentVersion: String,
    val connectionGeneration: Long,
) {
    /**
     * Only identity fields are compared, so targets that differ only in currentVersion or
     * connectionGeneration still count as the same device.
     */
    fun sameDevice(other: FirmwareTarget): Boolean = accountId == other.accountId &&
        hardwareId == other.hardwareId &&
        address == other.address &&
        hardwareRevision == other.hardwareRevision
}
