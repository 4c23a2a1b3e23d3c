package com.belmevo.app.ui.chat

import com.belmevo.app.data.model.ChatMessage

/** Keys joined catch-up messages by their message id. */
internal object CatchUpJoinedKey {
    /**
     * Messages that share an id collapse into one joined key.
     */
    fun of(message: ChatMessage): String = message.messageId
}
