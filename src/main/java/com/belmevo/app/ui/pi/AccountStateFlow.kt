/*
 * Maps a flow of subscription states to their accounts; each collect subscribes to the source
 * again and routes every state through an AccountStateCollector.
 */
package com.belmevo.app.ui.pi

import com.belmevo.app.data.subscription.AccountSubscriptionState
import com.belmevo.app.data.subscription.SubscriptionAccount
import kotlinx.coroutines.flow.Flow

internal class AccountStateFlow(private val source: Flow<AccountSubscriptionState>) : Flow<SubscriptionAccount> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<SubscriptionAccount>) {
        source.collect(AccountStateCollector(collector))
    }
}
