/*
 * Maps a state flow to its accounts by collecting upstream through AccountMapCollector; each
 * collect call starts its own upstream collection, with no buffering or deduplication.
 */
package com.belmevo.app.ui.remote

import com.belmevo.app.data.subscription.AccountSubscriptionState
import com.belmevo.app.data.subscription.SubscriptionAccount

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AccountMapFlow(
    private val upstream: Flow<AccountSubscriptionState>,
) : Flow<SubscriptionAccount?> {
    override suspend fun collect(collector: FlowCollector<SubscriptionAccount?>) {
        upstream.collect(AccountMapCollector(collector))
    }
}
