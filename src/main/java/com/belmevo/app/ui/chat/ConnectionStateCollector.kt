/*
 * Two collectors react to connection state. On CONNECTED, the first requests an upstream sync if
 * the current history scope needs one, and requests cloud history catch-up either way. On any
 * other state, the second appends the socket's non-empty queued sessions to the unconfirmed-queued
 * value by assigning a new combined value.
 */
package com.belmevo.app.ui.chat

import com.belmevo.app.websocket.ConnectionState
import kotlinx.coroutines.flow.FlowCollector

internal class ConnectionStateCollector(
    private val model: ChatViewModel,
) : FlowCollector<ConnectionState> {
    override suspend fun emit(value: ConnectionState) {
        if (value == ConnectionState.CONNECTED) {
            if (model.upstreamNeedsSync(model.historyScope)) {
                model.requestUpstreamSync()
            }
            model.requestCloudHistoryCatchUp()
        }
    }
}

internal class ConnectionQueueCollector(private val viewModel: ChatViewModel) : FlowCollector<ConnectionState> {
    override suspend fun emit(value: ConnectionState) {
        if (value != ConnectionState.CONNECTED && viewModel.wsManager.queuedSessions.value.isNotEmpty()) {
            viewModel._unconfirmedQueued.value = viewModel._unconfirmedQueued.value + viewModel.wsManager.queuedSessions.value
        }
    }
}
