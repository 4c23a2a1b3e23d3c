/*
 * Forwards each network-availability signal to the manager's onNetworkAvailable; the Unit value
 * carries nothing.
 */
package com.belmevo.app.websocket

import kotlinx.coroutines.flow.FlowCollector

internal class NetworkAvailableCollector(
    private val manager: UnifiedWSManager
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        manager.onNetworkAvailable()
    }
}
