/*
 * A message-list flow that passes each list from source through a PaperWindowFilterCollector, so
 * its collector only gets lists emitted while the given bounds stay current.
 */
package com.belmevo.app.ui.chat

import com.belmevo.app.data.model.ChatMessage

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class PaperWindowFilterMessages(
    private val source: Flow<List<ChatMessage>>,
    private val model: ChatViewModel,
    private val bounds: ChatPaperBounds,
) : Flow<List<ChatMessage>> {
    override suspend fun collect(collector: FlowCollector<List<ChatMessage>>) {
        // Each collect subscribes to source again with a new filtering collector.
        source.collect(PaperWindowFilterCollector(collector, model, bounds))
    }
}
