/*
 * Holds a piece of thinking text with its session key.
 */
package com.belmevo.app.websocket

data class AgentThinkingEvent(
    val text: String,
    val sessionKey: String
)
