package com.belmevo.app.ui.chat

import com.belmevo.app.data.model.ChatMessage

/** Keys catch-up batch messages by their message id. */
internal object CatchUpBatchKey {
    /**
     * Messages that share an id collapse into one batch key.
     */
    fun of(message: ChatMessage): String = message.messageId
}
