/*
 * Wraps a flow of message lists so each collection runs through FirstPromptCollector, emitting one
 * first prompt or null per list.
 */
package com.belmevo.app.ui.chat

import com.belmevo.app.data.model.ChatMessage

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class FirstPromptFlow(
    private val upstream: Flow<List<ChatMessage>>,
) : Flow<ChatMessage?> {
    override suspend fun collect(
        collector: FlowCollector<ChatMessage?>,
    ) {
        upstream.collect(FirstPromptCollector(collector))
    }
}
