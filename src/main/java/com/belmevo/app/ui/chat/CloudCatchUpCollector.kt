/*
 * On each signal, requests cloud history catch-up, forces a rail roster refresh, then retries rail
 * presence.
 */
package com.belmevo.app.ui.chat

import kotlinx.coroutines.flow.FlowCollector

internal class CloudCatchUpCollector(
    private val model: ChatViewModel,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        model.requestCloudHistoryCatchUp()
        model.refreshRailRoster(force = true)
        model.railPresence.retry()
    }
}
