/*
 * Reacts to each changed account by wiping the store's per-account state, installing the new
 * account, then deleting the previous user's saved data on the IO dispatcher.
 */
package com.belmevo.app.ui.dsh

import com.belmevo.app.data.subscription.SubscriptionAccount
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class AccountCollector(
    private val store: DshStore,
) : FlowCollector<SubscriptionAccount> {
    override suspend fun emit(value: SubscriptionAccount) {
        if (value == store.account) return
        // Read before the account is replaced below, or the new account's id would be the one
        // removed.
        val previous = store.account.userId
        store.clear()
        store.drafts.clear()
        store.readingPositions.clear()
        store.account = value
        previous?.let { userId ->
            store.scope.launch(Dispatchers.IO) { store.disk.remove(userId) }
        }
    }
}
