/*
 * Waits the given milliseconds, then attempts a connection through doConnect.
 */
package com.belmevo.app.websocket

import kotlinx.coroutines.delay

internal suspend fun UnifiedWSManager.scheduleReconnectAfter(delayMs: Long) {
    delay(delayMs)
    doConnect()
}
