/*
 * Presents a subscription state flow as a flow of accounts. Each collect call starts its own
 * upstream collection, wrapped in AccountStateMapCollector to unwrap the accounts.
 */
package com.belmevo.app.ui.chat

import com.belmevo.app.data.subscription.AccountSubscriptionState
import com.belmevo.app.data.subscription.SubscriptionAccount
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AccountStateMapFlow(
    private val upstream: Flow<AccountSubscriptionState>,
) : Flow<SubscriptionAccount> {
    override suspend fun collect(collector: FlowCollector<SubscriptionAccount>) {
        upstream.collect(AccountStateMapCollector(collector))
    }
}
