/*
 * Checks whether the incoming batch's first message ID already exists.
 */
package com.belmevo.app.ui.chat

import com.belmevo.app.data.model.ChatMessage

private fun hasOverlappingMessage(
    existing: List<ChatMessage>,
    incoming: List<ChatMessage>,
): Boolean {
    // incoming must be non-empty, or first() throws.
    return existing.any { it.messageId == incoming.first().messageId }
}
