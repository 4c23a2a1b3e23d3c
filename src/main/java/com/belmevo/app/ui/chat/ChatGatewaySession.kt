package com.belmevo.app.ui.chat

/** A gateway chat session. */
data class ChatGatewaySession(
    val key: String,
    val title: String,
    val updatedAt: String? = null,
    val label: String? = null,
    val displayName: String? = null,
) {
    /** The update time shown under the title, to the minute. */
    val updatedLabel: String? = updatedAt?.take(16)?.replace('T', ' ')
}
