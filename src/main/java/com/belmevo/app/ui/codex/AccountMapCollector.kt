/*
 * Forwards the account of each incoming subscription state to the downstream collector, one
 * emission per state, with no filtering or deduplication.
 */
package com.belmevo.app.ui.codex

import com.belmevo.app.data.subscription.AccountSubscriptionState
import com.belmevo.app.data.subscription.SubscriptionAccount
import kotlinx.coroutines.flow.FlowCollector

internal class AccountMapCollector(
    private val downstream: FlowCollector<SubscriptionAccount>,
) : FlowCollector<AccountSubscriptionState> {
    override suspend fun emit(value: AccountSubscriptionState) {
        downstream.emit(value.account)
    }
}
