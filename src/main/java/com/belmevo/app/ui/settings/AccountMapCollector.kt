/*
 * Adapts a collector of subscription accounts so it can receive whole subscription states,
 * forwarding only each state's account, one for one and in arrival order.
 */
package com.belmevo.app.ui.settings

import com.belmevo.app.data.subscription.AccountSubscriptionState
import com.belmevo.app.data.subscription.SubscriptionAccount
import kotlinx.coroutines.flow.FlowCollector

internal class AccountMapCollector(
    private val collector: FlowCollector<SubscriptionAccount>,
) : FlowCollector<AccountSubscriptionState> {
    override suspend fun emit(value: AccountSubscriptionState) {
        collector.emit(value.account)
    }
}
