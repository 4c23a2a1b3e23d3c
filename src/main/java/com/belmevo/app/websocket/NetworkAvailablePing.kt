package com.belmevo.app.websocket

import kotlinx.coroutines.delay

import okhttp3.WebSocket

import org.json.JSONObject

/**
 * Sends a ping when the network comes back; if the session is still current and no pong arrived within
 * 10 seconds, the socket is dropped and a fresh connection is started.
 */
internal suspend fun onNetworkAvailablePing(manager: UnifiedWSManager, socket: WebSocket, generation: Int, pongAtStart: Long) {
    val ping = JSONObject(); ping.put("type", "ping"); socket.send(ping.toString())
    delay(10_000L)
    // Any of these means the session changed during the wait, so this check must not tear it down.
    if (generation != manager.sessionGeneration || manager.webSocket != socket ||
        manager._connectionBlocked.value || manager._kickedReason.value != null ||
        manager._connectionState.value != ConnectionState.CONNECTED) return
    // Only a pong newer than pongAtStart proves the link works; callers read lastPongTime before
    // pinging.
    if (manager.lastPongTime <= pongAtStart) {
        manager.pingJob?.cancel(); socket.cancel()
        manager.webSocket = null; manager._connectionState.value = ConnectionState.DISCONNECTED
        manager._reconnectAttempt.value = 0; manager.doConnect()
    }
}
