/*
 * Forwards each subscription state's account to a collector typed for nullable accounts, so
 * consumers of nullable accounts can share the same upstream.
 */
package com.belmevo.app.ui.chat

import com.belmevo.app.data.subscription.AccountSubscriptionState
import com.belmevo.app.data.subscription.SubscriptionAccount
import kotlinx.coroutines.flow.FlowCollector

class SyncAccountStateMapCollector(
    private val collector: FlowCollector<SubscriptionAccount?>,
) : FlowCollector<AccountSubscriptionState> {
    override suspend fun emit(value: AccountSubscriptionState) {
        collector.emit(value.account)
    }
}
