/*
 * Presents a subscription state flow as a flow of nullable accounts. Each collect call starts a
 * fresh upstream collection through SyncAccountStateMapCollector.
 */
package com.belmevo.app.ui.chat

import com.belmevo.app.data.subscription.AccountSubscriptionState
import com.belmevo.app.data.subscription.SubscriptionAccount
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SyncAccountStateMapFlow(
    private val upstream: Flow<AccountSubscriptionState>,
) : Flow<SubscriptionAccount?> {
    override suspend fun collect(collector: FlowCollector<SubscriptionAccount?>) {
        upstream.collect(SyncAccountStateMapCollector(collector))
    }
}
