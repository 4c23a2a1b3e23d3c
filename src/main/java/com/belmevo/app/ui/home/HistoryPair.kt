package com.belmevo.app.ui.home

import com.belmevo.app.data.model.ChatMessage

/**
 * One chat-style row in the history drawer: a user message and the assistant
 * reply that answered it. Either side may be missing (a user message with no
 * reply, or an assistant message with no user half).
 */
data class HistoryPair(val user: ChatMessage?, val ai: ChatMessage?) {
    /**
     * A missing side counts as 0, so the row sorts by its later half.
     */
    val timestamp: Long get() = maxOf(user?.timestamp ?: 0L, ai?.timestamp ?: 0L)
    /**
     * Prefers the user id. It is empty only when both sides are null.
     */
    val key: String get() = user?.messageId ?: ai?.messageId ?: ""
}
