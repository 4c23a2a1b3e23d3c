/*
 * Exposes the account user id of each subscription state as a Flow, collecting the source anew for
 * every collector.
 */
package com.belmevo.app.websocket

import com.belmevo.app.data.subscription.AccountSubscriptionState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class UserIdFlow(
    private val source: Flow<AccountSubscriptionState>
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        source.collect(UserIdMappingCollector(collector))
    }
}
