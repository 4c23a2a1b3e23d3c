/*
 * Presents a flow of subscription states as a flow of accounts, routing each collection through
 * AccountMapCollector.
 */
package com.belmevo.app.ui.home

import com.belmevo.app.data.subscription.AccountSubscriptionState
import com.belmevo.app.data.subscription.SubscriptionAccount
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AccountFlow(private val flow: Flow<AccountSubscriptionState>) : Flow<SubscriptionAccount> {
    /**
     * Each call to collect starts a new collection of the wrapped flow.
     */
    override suspend fun collect(collector: FlowCollector<SubscriptionAccount>) { flow.collect(AccountMapCollector(collector)) }
}
