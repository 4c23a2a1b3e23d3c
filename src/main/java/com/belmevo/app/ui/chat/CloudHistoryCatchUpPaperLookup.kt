package com.belmevo.app.ui.chat

import com.belmevo.app.data.model.ChatMessage
import kotlinx.coroutines.flow.first

internal class CloudHistoryCatchUpPaperLookup(
    private val model: ChatViewModel,
    private val selection: String,
    private val joined: List<ChatMessage>,
) {
    /** Waits until the paper window shows the joined messages for [selection], or the selection changes. */
    suspend fun find(): ChatPaperWindow =
        model.paperWindow.first {
            // This also returns when the selection changes, so the window it yields may belong to
            // another selection.
            model.paperSelection() != selection ||
                it.selection == selection && model.paperShows(it, joined)
        }
}
