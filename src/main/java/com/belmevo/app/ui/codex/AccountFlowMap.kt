/*
 * Turns a flow of account subscription states into a flow of their accounts by wrapping each
 * downstream collector in an AccountMapCollector.
 */
package com.belmevo.app.ui.codex

import com.belmevo.app.data.subscription.AccountSubscriptionState
import com.belmevo.app.data.subscription.SubscriptionAccount
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AccountFlowMap(
    private val source: Flow<AccountSubscriptionState>,
) : Flow<SubscriptionAccount> {
    override suspend fun collect(collector: FlowCollector<SubscriptionAccount>) {
        // Each collect call starts its own collection of the source flow.
        source.collect(AccountMapCollector(collector))
    }
}
