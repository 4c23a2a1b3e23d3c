/*
 * Appends answer chunks for the active session to the streaming text, skipping other sessions or a
 * mismatched confirmed connection mode.
 */
package com.belmevo.app.ui.chat

import com.belmevo.app.websocket.AgentDeltaEvent
import kotlinx.coroutines.flow.FlowCollector

internal class AgentDeltaCollector(private val viewModel: ChatViewModel) : FlowCollector<AgentDeltaEvent> {
    override suspend fun emit(value: AgentDeltaEvent) {
        if (value.sessionKey != viewModel.activeSessionKey.value ||
            viewModel.wsManager.confirmedConnectionMode.value != viewModel.connectionMode.value) return
        // An empty delta keeps the thinking indicator on.
        if (value.delta.isNotEmpty()) viewModel._thinkingActive.value = false
        viewModel._streamingText.value = viewModel._streamingText.value + value.delta
    }
}
