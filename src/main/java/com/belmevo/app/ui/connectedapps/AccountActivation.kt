/*
 * Wires the subscription state into the store, so the store is activated with the current account.
 */
package com.belmevo.app.ui.connectedapps

import com.belmevo.app.data.subscription.AccountSubscriptionStore
import kotlinx.coroutines.flow.distinctUntilChanged

internal class AccountActivation(
    private val accounts: AccountSubscriptionStore,
    private val store: ConnectedAppsStore,
) {
    // Activates the store each time the subscription account changes.
    suspend fun run() {
        // Equal accounts in a row are dropped, so activate runs only on an actual change.
        AccountFlow(accounts.state)
            .distinctUntilChanged()
            .collect(ActivateCollector(store))
    }
}
