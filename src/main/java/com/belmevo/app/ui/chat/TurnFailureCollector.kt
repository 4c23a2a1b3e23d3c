/*
 * Handles a failed turn in cloud mode only. For the active session it snapshots and resets the
 * streaming state, then persists a failure row carrying the partial answer and tool calls. A
 * failure without a message id becomes a notice instead.
 */
package com.belmevo.app.ui.chat

import com.belmevo.app.data.model.ToolCallInfo
import com.belmevo.app.websocket.TurnFailureEvent
import kotlinx.coroutines.flow.FlowCollector

internal class TurnFailureCollector(private val viewModel: ChatViewModel) : FlowCollector<TurnFailureEvent> {
    override suspend fun emit(value: TurnFailureEvent) {
        val mode = viewModel.connectionMode.value
        if (mode != "cloud" || viewModel.wsManager.confirmedConnectionMode.value != mode) return
        val active = value.sessionKey == viewModel.activeSessionKey.value
        // The snapshot is taken before the reset below; otherwise the partial answer and tool
        // calls would be lost.
        val toolCalls = if (active) viewModel._activeToolCalls.value else emptyList()
        val partialText = if (active) viewModel._streamingText.value else ""
        if (active) {
            viewModel._streamingText.value = ""
            viewModel._streamingThinking.value = ""
            viewModel._thinkingActive.value = false
            viewModel._activeToolCalls.value = emptyList()
            viewModel.clearReplyWaiting()
        }
        val messageId = value.messageId ?: run {
            // Notices are added for any session, active or not, keyed by session.
            viewModel._turnNotices.value = viewModel._turnNotices.value +
                (value.sessionKey to value.message)
            return
        }
        // A failure with an id for an inactive session produces no row.
        if (!active) return
        // Persist the failure, with any partial answer and tool calls, as a row.
        val row = FastClawTurnFramePolicy.failureRow(
            messageId = messageId,
            notice = value.message,
            sessionKey = value.sessionKey,
            connectionMode = mode,
            toolCallsJson = ToolCallInfo.encodeList(toolCalls),
            partial = partialText,
        )
        viewModel.persistCloudLiveRow(row, stableId = true)
    }
}
