/*
 * Watches connection-state changes. On any state other than CONNECTED, it releases the ack
 * tracker's pending entries and passes them to releaseInFlightSends.
 */
package com.belmevo.app.websocket

import kotlinx.coroutines.flow.FlowCollector

internal class ConnectionStateCollector(
    private val manager: UnifiedWSManager
) : FlowCollector<ConnectionState> {
    override suspend fun emit(value: ConnectionState) {
        if (value != ConnectionState.CONNECTED) {
            manager.releaseInFlightSends(manager.ackTracker.release())
        }
    }
}
