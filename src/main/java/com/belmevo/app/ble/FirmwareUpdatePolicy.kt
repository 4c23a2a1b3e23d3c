/*
 * Decides whether a firmware update may start, returning the first blocking reason in a fixed
 * order, or null when allowed.
 */
package com.belmevo.app.ble

object FirmwareUpdatePolicy {
    fun block(
        target: FirmwareTarget,
        imageBoard: String,
        power: FirmwarePowerEvidence,
        authorized: Boolean
    ): FirmwareBlock? {
        if (!authorized || target.accountId.isBlank() ||
            target.hardwareId.isBlank() || target.address.isBlank()
        ) return FirmwareBlock.NotConnected
        val device = target.hardwareRevision
        if (device.isBlank() || imageBoard.isBlank()) return FirmwareBlock.BoardUnknown
        // Revisions must match exactly, with no trimming or case folding.
        if (device != imageBoard) return FirmwareBlock.BoardMismatch
        return when (power.batteryPresent) {
            null -> FirmwareBlock.PowerUnknown
            false -> FirmwareBlock.BatteryRequired
            // With a battery present, valid external power or an unplugged-safe reading allows the
            // update, a false safety reading means low battery, and no reading means unknown
            // power.
            true -> when {
                power.externalPowerValid == true -> null
                power.unpluggedUpdateSafe == true -> null
                power.unpluggedUpdateSafe == false -> FirmwareBlock.LowBattery
                else -> FirmwareBlock.PowerUnknown
            }
        }
    }
}
