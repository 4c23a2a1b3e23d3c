/*
 * A hand-written map operator that wraps a flow of paper windows and emits one row list per
 * upstream window, through ChatViewModelSpecialMap1Collector.
 */
package com.belmevo.app.ui.chat

import com.belmevo.app.data.model.ChatMessage
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ChatViewModelSpecialMap1(private val upstream: Flow<ChatPaperWindow>) : Flow<List<ChatMessage>> {
    override suspend fun collect(collector: FlowCollector<List<ChatMessage>>) = upstream.collect(ChatViewModelSpecialMap1Collector<Any?>(collector))
}
