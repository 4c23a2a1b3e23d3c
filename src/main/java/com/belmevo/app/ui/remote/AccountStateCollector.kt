/*
 * Forwards only the account of each subscription state downstream. Emit suspends until downstream
 * has taken the value.
 */
package com.belmevo.app.ui.remote

import com.belmevo.app.data.subscription.AccountSubscriptionState
import com.belmevo.app.data.subscription.SubscriptionAccount

import kotlinx.coroutines.flow.FlowCollector

internal class AccountStateCollector(
    private val downstream: FlowCollector<SubscriptionAccount>
) : FlowCollector<AccountSubscriptionState> {
    override suspend fun emit(value: AccountSubscriptionState) =
        downstream.emit(value.account)
}
