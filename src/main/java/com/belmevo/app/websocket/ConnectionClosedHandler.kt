/*
 * Reacts to a closed socket by marking the manager disconnected, then choosing by close code
 * between blocking reconnects and scheduling one. Codes 4004, 4010 and 4011 set the blocked flag
 * and keep any error already recorded. Every other code is left to WsLogic.shouldReconnectOnClose.
 */
package com.belmevo.app.websocket

import android.util.Log

import com.belmevo.app.util.L10n

internal fun UnifiedWSManager.handleConnectionClosed(code: Int) {
    isConnecting = false
    _connectionState.value = ConnectionState.DISCONNECTED
    // 4004 = 当前模式下没有可用实例：阻止自动重连
    if (code == 4004) {
        _connectionBlocked.value = true
        // The error is filled only when it is empty, so an earlier message is not overwritten.
        if (_lastError.value == null) _lastError.value = L10n.noInstanceForMode
        Log.w("UnifiedWS", "No instance (4004) — blocking auto-reconnect")
    } else if (code == 4010) {
        // 被挤下线（在别的设备登录）：不自动重连
        _connectionBlocked.value = true
        if (_lastError.value == null) _lastError.value = L10n.connectedOnOther
        Log.w("UnifiedWS", "Kicked (4010) — blocking auto-reconnect")
    } else if (code == 4011) {
        // session_expired —— token 过期被踢：
        //   - _connectionBlocked=true：不再自动重连
        //   - _kickedReason="session_expired"：让监听方区分这是过期踢出
        //   - 取消 reconnectJob / pingJob
        _connectionBlocked.value = true
        _kickedReason.value = "session_expired"
        if (_lastError.value == null) _lastError.value = L10n.sessionExpiredBody
        // Only this branch cancels the pending reconnect and ping jobs; 4004 and 4010 leave them
        // as they are.
        reconnectJob?.cancel()
        pingJob?.cancel()
        Log.w("UnifiedWS", "session_expired (4011) — forcing re-login, blocking auto-reconnect")
    } else if (WsLogic.shouldReconnectOnClose(code)) {
        scheduleReconnect()
    }
}
