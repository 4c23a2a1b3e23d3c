package com.belmevo.app.ble

import com.belmevo.app.data.model.DeviceInfo

/**
 * Picks the device record for the connected accessory and the artwork
 * key derived from its model or board.
 */
object AccessoryPresentation {
    fun device(
        devices: List<DeviceInfo>,
        connectedHardwareId: String?,
    ): DeviceInfo? = if (connectedHardwareId == null) {
        // With no connected id, the first record is used; null if the list is empty.
        devices.firstOrNull()
    } else {
        devices.firstOrNull { it.hardwareId == connectedHardwareId }
    }

    fun artwork(model: String?, board: String?): String = when {
        // A listed board gives "pin" whatever the model says.
        model == "Quanemex PIN" || board in setOf("pin-v3", "pin-v4.1") -> "pin"
        model == "Quanemex Ring R1" || model == "Quanemex Ring" -> "ring"
        else -> "unknown"
    }
}
