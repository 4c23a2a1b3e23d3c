/*
 * Forwards each AccountSubscriptionState to a wrapped collector as just its account, possibly
 * null, so account collectors can consume state flows.
 */
package com.belmevo.app.ui.remote

import com.belmevo.app.data.subscription.AccountSubscriptionState
import com.belmevo.app.data.subscription.SubscriptionAccount

import kotlinx.coroutines.flow.FlowCollector

internal class AccountMapCollector(
    private val collector: FlowCollector<SubscriptionAccount?>,
) : FlowCollector<AccountSubscriptionState> {
    override suspend fun emit(value: AccountSubscriptionState) {
        collector.emit(value.account)
    }
}
