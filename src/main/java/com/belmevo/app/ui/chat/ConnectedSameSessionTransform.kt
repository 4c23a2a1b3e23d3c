/*
 * Suspend predicate that returns true only while connected and when the given session key equals
 * the active session key.
 */
package com.belmevo.app.ui.chat

import com.belmevo.app.websocket.ConnectionState

internal class ConnectedSameSessionTransform :
    suspend (ConnectionState, String, String) -> Boolean {
    override suspend fun invoke(
        state: ConnectionState,
        sessionKey: String,
        activeSessionKey: String,
    ): Boolean = state == ConnectionState.CONNECTED && sessionKey == activeSessionKey
}
