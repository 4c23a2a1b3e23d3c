/*
 * Five socket connection states; voice retries reconnect whenever the state is not CONNECTED.
 */
package com.belmevo.app.websocket

enum class ConnectionState {
    DISCONNECTED,
    CONNECTING,
    AUTHENTICATING,
    CONNECTED,
    RECONNECTING
}
