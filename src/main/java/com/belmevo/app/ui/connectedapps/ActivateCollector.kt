/*
 * Turns each collected account into a call to the store's activate, one at a time in emission
 * order.
 */
package com.belmevo.app.ui.connectedapps

import com.belmevo.app.data.subscription.SubscriptionAccount
import kotlinx.coroutines.flow.FlowCollector

internal class ActivateCollector(
    private val store: ConnectedAppsStore,
) : FlowCollector<SubscriptionAccount> {
    override suspend fun emit(value: SubscriptionAccount) {
        store.activate(value)
    }
}
