package com.belmevo.app.ui.settings

import com.belmevo.app.data.local.AgentWorkDeviceStore
import com.belmevo.app.data.subscription.SubscriptionAccount

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps each device selection to the account it was made under. */
class AccountSelectionFlow(
    private val upstream: Flow<AgentWorkDeviceStore.Selection>,
) : Flow<SubscriptionAccount?> {
    /**
     * Each collect starts a fresh upstream collection, and repeated selections with the same
     * account emit again.
     */
    override suspend fun collect(collector: FlowCollector<SubscriptionAccount?>) =
        upstream.collect(AccountSelectionCollector(collector))
}
