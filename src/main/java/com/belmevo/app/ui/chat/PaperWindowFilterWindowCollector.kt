package com.belmevo.app.ui.chat

import kotlinx.coroutines.flow.FlowCollector

/** Forwards windows only while [bounds] are still current for [model]. */
internal class PaperWindowFilterWindowCollector(
    private val downstream: FlowCollector<ChatPaperWindow>,
    private val model: ChatViewModel,
    private val bounds: ChatPaperBounds,
) : FlowCollector<ChatPaperWindow> {
    /**
     * Same per-emission check as the list filter; a rejected window is dropped.
     */
    override suspend fun emit(value: ChatPaperWindow) {
        if (ChatViewModel.paperWindowCurrent(model, bounds)) downstream.emit(value)
    }
}
