/*
 * Adapts a flow of subscription states into a flow of their accounts: each collection wraps the
 * downstream collector in an AccountMapCollector, which unwraps every state it receives.
 */
package com.belmevo.app.ui.chat

import com.belmevo.app.data.subscription.AccountSubscriptionState
import com.belmevo.app.data.subscription.SubscriptionAccount
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AccountMapFlow(
    private val upstream: Flow<AccountSubscriptionState>
) : Flow<SubscriptionAccount> {
    override suspend fun collect(collector: FlowCollector<SubscriptionAccount>) {
        upstream.collect(AccountMapCollector(collector))
    }
}
