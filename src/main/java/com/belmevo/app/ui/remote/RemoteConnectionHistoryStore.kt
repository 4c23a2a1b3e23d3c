/*
 * Backs the account-scoped host history with one private preference file and the subscription
 * store's current account, as one shared instance.
 */
package com.belmevo.app.ui.remote

import android.content.Context
import com.belmevo.app.data.subscription.AccountSubscriptionStore
import com.belmevo.app.data.subscription.SubscriptionAccount
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class RemoteConnectionHistoryStore @Inject constructor(
    @ApplicationContext context: Context,
    private val accounts: AccountSubscriptionStore
) {
    private val preferences = context.getSharedPreferences("quanemex_remote_history", Context.MODE_PRIVATE)
    /**
     * The account is read fresh on every call, and writes use apply, so they are queued rather
     * than awaited.
     */
    private val history = RemoteConnectionHistory(
        account = { accounts.state.value.account },
        read = { preferences.getString(it, null) },
        write = { key, host -> preferences.edit().putString(key, host).apply() }
    )

    /**
     * Both methods lock the same accounts object, so a lastHost read never interleaves with a
     * record check-and-write.
     */
    fun lastHost(): String? = synchronized(accounts) { history.lastHost() }

    fun record(owner: SubscriptionAccount, host: String, knownHosts: Set<String>): Boolean =
        synchronized(accounts) { history.record(owner, host, knownHosts) }
}
