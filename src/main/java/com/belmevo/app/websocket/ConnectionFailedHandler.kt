/*
 * Marks the socket disconnected, stores the failure message and always schedules a reconnect.
 */
package com.belmevo.app.websocket

internal fun UnifiedWSManager.handleConnectionFailed(t: Throwable) {
    isConnecting = false
    _connectionState.value = ConnectionState.DISCONNECTED
    _lastError.value = t.message
    scheduleReconnect()
}
