package com.belmevo.app.ui.chat

import com.belmevo.app.data.model.ChatMessage

import kotlinx.coroutines.flow.FlowCollector

/**
 * Builds one window per emitted list; an empty list still yields a window with both flags false.
 */
internal class PaperWindowMapCollector(
    private val downstream: FlowCollector<ChatPaperWindow>,
    private val bounds: ChatPaperBounds,
    private val model: ChatViewModel,
    private val mode: String,
    private val session: String,
) : FlowCollector<List<ChatMessage>> {
    override suspend fun emit(value: List<ChatMessage>) {
        val rows = value
        val first = rows.firstOrNull()
        // An empty window under a lower bound that is still the active one
        // resets the bounds to the selection alone.
        if (rows.isEmpty() && bounds.lower != null &&
            model.paperBounds.value == bounds) {
            model.paperBounds.value =
                ChatPaperBounds(selection = bounds.selection)
        }
        // The DAO is queried only for a non-empty window, keyed by the first row.
        val olderThanFirst = first != null &&
            model.chatMessageDao.hasRowsBefore(
                mode, session, first.timestamp, first.messageId
            )
        // Newer rows are assumed whenever the window is bounded above and non-empty.
        val newerThanLast = bounds.upper != null && rows.isNotEmpty()
        // Emitted even after a reset, carrying the same selection as the reset bounds.
        downstream.emit(
            ChatPaperWindow(
                selection = bounds.selection,
                rows = rows,
                hasOlderLocal = olderThanFirst,
                detached = newerThanLast,
            )
        )
    }
}
