/*
 * Keeps the active session's list of tool calls current from tool events. A running event opens a
 * new entry. Any other status closes the latest running entry of that tool, or adds a standalone
 * entry when none exists. The list is copied, edited and then published as a new list in one
 * assignment.
 */
package com.belmevo.app.ui.chat

import com.belmevo.app.data.model.ToolCallInfo
import com.belmevo.app.websocket.ToolEventInfo
import java.util.UUID
import kotlinx.coroutines.flow.FlowCollector

internal class ToolEventCollector(private val viewModel: ChatViewModel) : FlowCollector<Pair<ToolEventInfo, String>> {
    override suspend fun emit(value: Pair<ToolEventInfo, String>) {
        val (event, sessionKey) = value
        if (viewModel.wsManager.confirmedConnectionMode.value != viewModel.connectionMode.value) return
        if (sessionKey != viewModel._activeSessionKey.value) return
        // Each tool event received while waiting restarts the reply timeout.
        if (viewModel._isWaitingForReply.value) viewModel.startReplyTimeout()
        val updated = viewModel._activeToolCalls.value.toMutableList()
        if (event.status != "running") {
            // Update the most recent running entry of this tool with the new status
            val idx = updated.indexOfLast { it.tool == event.tool && it.status == "running" }
            if (idx >= 0) {
                updated[idx] = updated[idx].copy(status = event.status, result = event.result)
            } else {
                // For example, a finished event with no running entry for that tool still gets a
                // row, with a random six-character id suffix.
                updated.add(ToolCallInfo(
                    id = "tool-${event.tool}-${UUID.randomUUID().toString().take(6)}",
                    tool = event.tool,
                    status = event.status,
                    paramsJson = event.params?.toString(),
                    result = event.result
                ))
            }
        } else {
            updated.add(ToolCallInfo(
                id = "tool-${event.tool}-${UUID.randomUUID().toString().take(6)}",
                tool = event.tool,
                status = event.status,
                paramsJson = event.params?.toString(),
                result = null
            ))
        }
        viewModel._activeToolCalls.value = updated
    }
}
