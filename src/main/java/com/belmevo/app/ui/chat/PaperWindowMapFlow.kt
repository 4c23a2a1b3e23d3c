package com.belmevo.app.ui.chat

import com.belmevo.app.data.model.ChatMessage

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps every emission for a paged window into a [ChatPaperWindow]
 * (messages + edge flags).
 */
internal class PaperWindowMapFlow(
    private val source: Flow<List<ChatMessage>>,
    private val bounds: ChatPaperBounds,
    private val model: ChatViewModel,
    private val mode: String,
    private val session: String,
) : Flow<ChatPaperWindow> {
    /**
     * Each collect builds a fresh collector, and the older-rows query runs once per emitted list.
     */
    override suspend fun collect(collector: FlowCollector<ChatPaperWindow>) {
        source.collect(PaperWindowMapCollector(collector, bounds, model, mode, session))
    }
}
