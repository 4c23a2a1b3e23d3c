/*
 * Turns a flow of subscription states into a flow of their accounts, one per upstream state with
 * no filtering, so repeated equal accounts still reach the collector.
 */
package com.belmevo.app.ui.kimi

import com.belmevo.app.data.subscription.AccountSubscriptionState
import com.belmevo.app.data.subscription.SubscriptionAccount
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AccountFlow(
    private val upstream: Flow<AccountSubscriptionState>
) : Flow<SubscriptionAccount> {
    override suspend fun collect(collector: FlowCollector<SubscriptionAccount>) {
        upstream.collect { state -> collector.emit(state.account) }
    }
}
