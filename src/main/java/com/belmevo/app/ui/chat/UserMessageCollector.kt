package com.belmevo.app.ui.chat

import com.belmevo.app.data.model.ChatMessage
import com.belmevo.app.websocket.UserMessageEvent
import java.util.UUID
import kotlinx.coroutines.flow.FlowCollector

// Persists the user turn reported for the active session and resets the streaming state for the reply.
internal class UserMessageCollector(private val viewModel: ChatViewModel) : FlowCollector<UserMessageEvent> {
    override suspend fun emit(value: UserMessageEvent) {
        // Drops events for another session or before the server confirms the current connection
        // mode.
        if (value.sessionKey != viewModel.activeSessionKey.value || viewModel.wsManager.confirmedConnectionMode.value != viewModel.connectionMode.value) return
        if (value.sessionKey != viewModel._activeSessionKey.value) return
        // A server messageId marks the row as coming from history. Without one, a random id is
        // generated.
        viewModel.persistCloudLiveRow(
            ChatMessage(
                messageId = value.messageId ?: UUID.randomUUID().toString(),
                role = "user",
                content = value.text,
                sessionKey = value.sessionKey,
                connectionMode = viewModel.connectionMode.value
            ),
            stableId = value.messageId != null
        )
        // Clearing before the reply starts keeps the previous answer out of the new one.
        viewModel._streamingText.value = ""
        // Fresh user turn: drop any prior reasoning and tool calls.
        viewModel._streamingThinking.value = ""
        viewModel._thinkingActive.value = false
        viewModel._activeToolCalls.value = emptyList()
        // The waiting flag and the reply timeout are set together for the new turn.
        viewModel._isWaitingForReply.value = true
        viewModel.startReplyTimeout()
    }
}
