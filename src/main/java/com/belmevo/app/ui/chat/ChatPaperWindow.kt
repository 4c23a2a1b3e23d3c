/*
 * Rows shown for one selection, plus older-local and detached flags; EMPTY carries no rows and
 * both flags false.
 */
package com.belmevo.app.ui.chat

import com.belmevo.app.data.model.ChatMessage

internal data class ChatPaperWindow(
    val selection: String,
    val rows: List<ChatMessage>,
    val hasOlderLocal: Boolean,
    val detached: Boolean,
) {
    companion object {
        val EMPTY = ChatPaperWindow("", emptyList(), false, false)
    }
}
