/*
 * Exposes a flow of just the account from each subscription state, mapping values one by one as
 * the source emits them.
 */
package com.belmevo.app.ui.connectedapps

import com.belmevo.app.data.subscription.AccountSubscriptionState
import com.belmevo.app.data.subscription.SubscriptionAccount
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AccountFlow(
    private val source: Flow<AccountSubscriptionState>,
) : Flow<SubscriptionAccount> {
    override suspend fun collect(collector: FlowCollector<SubscriptionAccount>) {
        // The source is collected only when this flow is collected.
        source.collect(AccountMappingCollector(collector))
    }
}
