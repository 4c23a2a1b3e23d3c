/*
 * Unwraps each AccountSubscriptionState into its account and forwards it to the wrapped collector,
 * one emission per incoming state, with no filtering or deduplication.
 */
package com.belmevo.app.ui.pi

import com.belmevo.app.data.subscription.AccountSubscriptionState
import com.belmevo.app.data.subscription.SubscriptionAccount

internal class AccountStateCollector(private val collector: kotlinx.coroutines.flow.FlowCollector<SubscriptionAccount>) : kotlinx.coroutines.flow.FlowCollector<AccountSubscriptionState> {
    override suspend fun emit(value: AccountSubscriptionState) {
        collector.emit(value.account)
    }
}
