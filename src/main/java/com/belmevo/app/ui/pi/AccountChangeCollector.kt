package com.belmevo.app.ui.pi

import com.belmevo.app.data.subscription.SubscriptionAccount
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// On an account switch, drops the previous user's stored data and resets the store.
internal class AccountChangeCollector(private val store: PiStore) : kotlinx.coroutines.flow.FlowCollector<SubscriptionAccount> {
    override suspend fun emit(account: SubscriptionAccount) {
        // Repeated emissions of the same account return here and keep all stored data.
        if (account == store.account) return
        store.account.userId?.let { oldId ->
            withContext(Dispatchers.IO) { store.disk.remove(oldId) }
        }
        store.clear()
        store.drafts.clear()
        // Set last so the disk removal above still reads the previous userId.
        store.account = account
    }
}
