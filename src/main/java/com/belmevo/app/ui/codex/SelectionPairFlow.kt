/*
 * Presents a selection flow as a flow of (account, Codex work context) pairs. Each collect starts
 * its own upstream collection that runs every selection through a SelectionMapCollector into the
 * caller's collector.
 */
package com.belmevo.app.ui.codex

import com.belmevo.app.data.local.AgentWorkDeviceStore
import com.belmevo.app.data.model.AgentWorkContext
import com.belmevo.app.data.subscription.SubscriptionAccount
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps the device selection flow to (account, Codex work context) pairs. */
class SelectionPairFlow(
    private val upstream: Flow<AgentWorkDeviceStore.Selection>,
) : Flow<Pair<SubscriptionAccount, AgentWorkContext?>> {
    override suspend fun collect(
        collector: FlowCollector<Pair<SubscriptionAccount, AgentWorkContext?>>,
    ) {
        // Errors and cancellation from upstream reach the caller through this one collect call.
        upstream.collect(SelectionMapCollector<Any>(collector))
    }
}
