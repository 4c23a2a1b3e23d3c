/*
 * Sits between a subscription-state source and a downstream collector, forwarding each state's
 * account and nothing else.
 */
package com.belmevo.app.ui.connectedapps

import com.belmevo.app.data.subscription.AccountSubscriptionState
import com.belmevo.app.data.subscription.SubscriptionAccount
import kotlinx.coroutines.flow.FlowCollector

internal class AccountMappingCollector(
    private val collector: FlowCollector<SubscriptionAccount>,
) : FlowCollector<AccountSubscriptionState> {
    override suspend fun emit(value: AccountSubscriptionState) {
        // Suspends until the downstream collector has handled the account.
        collector.emit(value.account)
    }
}
