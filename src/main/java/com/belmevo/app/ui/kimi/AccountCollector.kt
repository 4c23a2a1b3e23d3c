/*
 * Resets the store when a subscription account different from the stored one arrives: the old
 * user's disk entry is removed on an IO coroutine, then the session exits and drafts are cleared.
 */
package com.belmevo.app.ui.kimi

import com.belmevo.app.data.subscription.SubscriptionAccount
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class AccountCollector(
    private val store: KimiStore
) : FlowCollector<SubscriptionAccount> {
    override suspend fun emit(account: SubscriptionAccount) {
        if (account != store.account) {
            store.account.userId?.let { oldUserId ->
                store.scope.launch(Dispatchers.IO) { store.paperDisk.remove(oldUserId) }
            }
            store.exit()
            store.draftVault.clear()
            // Assigned last, so the old userId above is read before it is replaced.
            store.account = account
        }
    }
}
