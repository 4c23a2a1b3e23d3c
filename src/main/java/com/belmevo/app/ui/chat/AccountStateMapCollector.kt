/*
 * Adapts a collector of accounts to accept subscription states, forwarding each state's account
 * downstream in arrival order and dropping the other fields.
 */
package com.belmevo.app.ui.chat

import com.belmevo.app.data.subscription.AccountSubscriptionState
import com.belmevo.app.data.subscription.SubscriptionAccount
import kotlinx.coroutines.flow.FlowCollector

class AccountStateMapCollector(
    private val collector: FlowCollector<SubscriptionAccount>,
) : FlowCollector<AccountSubscriptionState> {
    override suspend fun emit(value: AccountSubscriptionState) {
        collector.emit(value.account)
    }
}
