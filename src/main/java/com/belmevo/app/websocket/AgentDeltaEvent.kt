/*
 * Holds a text delta paired with the session key it belongs to.
 */
package com.belmevo.app.websocket

data class AgentDeltaEvent(
    val delta: String,
    val sessionKey: String
)
