package com.belmevo.app.ui.chat

import com.belmevo.app.data.model.ToolCallInfo

// Tools from the cloud history overlay take precedence over the snapshot's tool calls.
internal suspend fun activeToolCalls(
    snapshotToolCalls: List<ToolCallInfo>,
    overlay: ChatViewModel.CloudHistoryOverlay?
): List<ToolCallInfo> = overlay?.tools ?: snapshotToolCalls
