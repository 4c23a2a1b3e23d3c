package com.belmevo.app.ui.chat

/** A gateway chat session. */
data class ChatGatewaySession(
    val key: String,
    val title: String,
    val updatedAt: String? = null,
    val label: String? = null,
    val displayName: String? = null,
)
