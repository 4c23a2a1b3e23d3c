package com.belmevo.app.ui.chat

import com.belmevo.app.data.model.ChatMessage

/** True when the message list is non-empty. */
internal class PaperRowsHasMessages : suspend (List<ChatMessage>) -> Boolean {
    /**
     * An empty list yields false; the call never actually suspends.
     */
    override suspend operator fun invoke(messages: List<ChatMessage>): Boolean =
        messages.isNotEmpty()
}
