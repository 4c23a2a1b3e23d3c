/*
 * Hands each state's account to the downstream collector and suspends until it is handled;
 * repeated accounts pass through unfiltered.
 */
package com.belmevo.app.ui.dsh

import com.belmevo.app.data.subscription.AccountSubscriptionState
import com.belmevo.app.data.subscription.SubscriptionAccount
import kotlinx.coroutines.flow.FlowCollector

internal class AccountFlowCollector(
    private val downstream: FlowCollector<SubscriptionAccount>,
) : FlowCollector<AccountSubscriptionState> {
    override suspend fun emit(value: AccountSubscriptionState) {
        downstream.emit(value.account)
    }
}
