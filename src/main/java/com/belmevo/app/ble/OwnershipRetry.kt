package com.belmevo.app.ble

import android.bluetooth.BluetoothGatt
import kotlinx.coroutines.delay

internal suspend fun BleManager.retryOwnershipAfter(delayMs: Long, ticket: BleResolutionTicket, g: BluetoothGatt) {
    delay(delayMs)
    ownershipRetryJob = null
    // Only retry if this resolution is still the current one for this GATT.
    if (isCurrentResolution(ticket, g)) {
        resolveHardwareOwnership(g)
    }
}
