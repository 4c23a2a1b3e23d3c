package com.belmevo.app.websocket

import kotlinx.coroutines.delay

/**
 * Cancelling the coroutine during the wait also skips doConnect.
 */
private suspend fun UnifiedWSManager.scheduleReconnectAfter(delayMs: Long) {
    delay(delayMs)
    doConnect()
}
