/*
 * Turns an account-state flow into a flow of its accounts by wrapping each downstream collector in
 * AccountFlowCollector, so each collect starts its own upstream collection.
 */
package com.belmevo.app.ui.dsh

import com.belmevo.app.data.subscription.AccountSubscriptionState
import com.belmevo.app.data.subscription.SubscriptionAccount
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AccountFlow(
    private val upstream: Flow<AccountSubscriptionState>,
) : Flow<SubscriptionAccount> {
    override suspend fun collect(collector: FlowCollector<SubscriptionAccount>) {
        upstream.collect(AccountFlowCollector(collector))
    }
}
