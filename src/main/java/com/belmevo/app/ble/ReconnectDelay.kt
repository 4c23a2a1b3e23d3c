/*
 * After waiting delayMs, rescans as an automatic reconnect unless the user has requested
 * disconnect.
 */
package com.belmevo.app.ble

import kotlinx.coroutines.delay

internal suspend fun BleManager.reconnectAfter(delayMs: Long) {
    delay(delayMs)
    if (!userRequestedDisconnect) {
        connectionPurpose = BleConnectionPurpose.AUTOMATIC_RECONNECT
        startScan()
    }
}
