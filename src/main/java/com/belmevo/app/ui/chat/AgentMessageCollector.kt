/*
 * Turns each finished agent message into an assistant chat row. It drops the message if it is for
 * another session, or if the confirmed socket mode differs from the selected mode. Otherwise it
 * clears the streaming and thinking state, attaches the pending tool calls, stores the row and
 * clears reply waiting.
 */
package com.belmevo.app.ui.chat

import com.belmevo.app.data.model.ChatMessage
import com.belmevo.app.data.model.ToolCallInfo
import com.belmevo.app.websocket.AgentMessageEvent
import com.belmevo.app.websocket.MessageAttachment
import java.util.UUID
import kotlinx.coroutines.flow.FlowCollector

internal class AgentMessageCollector(
    private val model: ChatViewModel,
) : FlowCollector<AgentMessageEvent> {
    override suspend fun emit(value: AgentMessageEvent) {
        if (value.sessionKey != model.activeSessionKey.value ||
            model.wsManager.confirmedConnectionMode.value != model.connectionMode.value
        ) {
            return
        }
        model._streamingText.value = ""
        model._streamingThinking.value = ""
        model._thinkingActive.value = false
        val modeAtArrival = model.connectionMode.value
        // The pending tool calls are captured before the list is emptied, so they are saved with
        // this reply.
        val toolCalls = model._activeToolCalls.value
        model._activeToolCalls.value = emptyList()
        // When the event has no id, a random UUID is used and persistCloudLiveRow receives false
        // as its second argument.
        val messageId = value.messageId ?: UUID.randomUUID().toString()
        val row = ChatMessage(
            messageId = messageId,
            role = "assistant",
            content = value.content,
            sessionKey = value.sessionKey,
            connectionMode = modeAtArrival,
            attachmentsJson = MessageAttachment.encodeList(value.attachments),
            toolCallsJson = ToolCallInfo.encodeList(toolCalls),
            isProactive = value.isProactive,
            sendStatus = if (modeAtArrival == "cloud") "completed" else null,
        )
        model.persistCloudLiveRow(row, value.messageId != null)
        model.clearReplyWaiting()
    }
}
