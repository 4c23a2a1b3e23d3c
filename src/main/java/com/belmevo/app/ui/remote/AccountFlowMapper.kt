/*
 * Turns a stream of subscription states into a stream of their accounts. Each collect subscribes
 * to source anew and passes every value through AccountStateCollector.
 */
package com.belmevo.app.ui.remote

import com.belmevo.app.data.subscription.AccountSubscriptionState
import com.belmevo.app.data.subscription.SubscriptionAccount

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class AccountFlowMapper(
    private val source: Flow<AccountSubscriptionState>
) : Flow<SubscriptionAccount> {
    override suspend fun collect(collector: FlowCollector<SubscriptionAccount>) =
        source.collect(AccountStateCollector(collector))
}
