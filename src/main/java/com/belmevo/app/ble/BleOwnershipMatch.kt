package com.belmevo.app.ble

import com.belmevo.app.data.model.DeviceInfo

/** Ownership lookup result: the matched [record], if any, and the owned hardware IDs. */
data class BleOwnershipMatch(
    val record: DeviceInfo?,
    val ownedHardwareIds: List<String>,
)
