/*
 * Passes each ChatPaperWindow's rows list to the downstream collector, in the same order, and
 * drops the rest of the window.
 */
package com.belmevo.app.ui.chat

import com.belmevo.app.data.model.ChatMessage
import kotlinx.coroutines.flow.FlowCollector

internal class ChatViewModelSpecialMap1Collector<T : Any?>(private val downstream: FlowCollector<List<ChatMessage>>) : FlowCollector<ChatPaperWindow> {
    override suspend fun emit(value: ChatPaperWindow) { downstream.emit(value.rows) }
}
