package com.belmevo.app.ui.chat

import com.belmevo.app.websocket.ConnectionState
import kotlinx.coroutines.flow.FlowCollector

internal class ConnectionStateCollector(
    private val model: ChatViewModel,
) : FlowCollector<ConnectionState> {
    override suspend fun emit(value: ConnectionState) {
        // Other states are ignored; each CONNECTED emission requests catch-up, syncing upstream
        // first when needed.
        if (value == ConnectionState.CONNECTED) {
            if (model.upstreamNeedsSync(model.historyScope)) {
                model.requestUpstreamSync()
            }
            model.requestCloudHistoryCatchUp()
        }
    }
}
