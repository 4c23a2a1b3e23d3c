/*
 * Accumulates reasoning text for the active session and marks thinking as active, under the same
 * session and connection-mode guard as the answer stream.
 */
package com.belmevo.app.ui.chat

import com.belmevo.app.websocket.AgentThinkingEvent
import kotlinx.coroutines.flow.FlowCollector

internal class AgentThinkingCollector(private val viewModel: ChatViewModel) : FlowCollector<AgentThinkingEvent> {
    override suspend fun emit(value: AgentThinkingEvent) {
        if (value.sessionKey != viewModel.activeSessionKey.value ||
            viewModel.wsManager.confirmedConnectionMode.value != viewModel.connectionMode.value) return
        // Chunks are concatenated in arrival order.
        viewModel._streamingThinking.value = viewModel._streamingThinking.value + value.text
        // Reasoning started and no answer yet.
        viewModel._thinkingActive.value = true
    }
}
