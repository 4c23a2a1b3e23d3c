/*
 * On pipeline completion, clears the streamed answer, the thinking flag and the reply wait.
 */
package com.belmevo.app.ui.chat

import com.belmevo.app.websocket.PipelineCompleteEvent
import kotlinx.coroutines.flow.FlowCollector

internal class PipelineCompleteCollector(private val viewModel: ChatViewModel) : FlowCollector<PipelineCompleteEvent> {
    override suspend fun emit(value: PipelineCompleteEvent) {
        // A null session key matches any active session. Because && binds before ||, the
        // mode-mismatch check stands alone.
        if (value.sessionKey != null && value.sessionKey != viewModel.activeSessionKey.value ||
            viewModel.wsManager.confirmedConnectionMode.value != viewModel.connectionMode.value) return
        viewModel._streamingText.value = ""
        viewModel._thinkingActive.value = false
        viewModel.clearReplyWaiting()
    }
}
