/*
 * Presents a flow of subscription states as a flow of their accounts. Each collect call starts a
 * new collection of the source, with the downstream collector wrapped in the account mapper.
 */
package com.belmevo.app.ui.settings

import com.belmevo.app.data.subscription.AccountSubscriptionState
import com.belmevo.app.data.subscription.SubscriptionAccount
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class AccountMapFlow(
    private val source: Flow<AccountSubscriptionState>,
) : Flow<SubscriptionAccount> {
    override suspend fun collect(collector: FlowCollector<SubscriptionAccount>) {
        source.collect(AccountMapCollector(collector))
    }
}
