/*
 * Emits each state's account userId downstream in order, without deduplication, so repeated ids
 * pass through.
 */
package com.belmevo.app.websocket

import com.belmevo.app.data.subscription.AccountSubscriptionState

import kotlinx.coroutines.flow.FlowCollector

internal class UserIdMappingCollector(
    private val downstream: FlowCollector<String?>
) : FlowCollector<AccountSubscriptionState> {
    override suspend fun emit(value: AccountSubscriptionState) {
        downstream.emit(value.account.userId)
    }
}
