/*
 * Holds message content for a session, with optional id, attachments and proactive flag.
 */
package com.belmevo.app.websocket

data class AgentMessageEvent(
    val content: String,
    val sessionKey: String,
    val messageId: String?,
    val attachments: List<MessageAttachment> = emptyList(),
    val isProactive: Boolean = false
)
