package com.belmevo.app.websocket

/** Event carrying a user message for a session. */
data class UserMessageEvent(
    val text: String,
    val sessionKey: String,
    val messageId: String? = null
)
