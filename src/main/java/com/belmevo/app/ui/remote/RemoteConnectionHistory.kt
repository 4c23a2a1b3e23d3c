package com.belmevo.app.ui.remote

import com.belmevo.app.data.subscription.SubscriptionAccount

/**
 * Account-scoped store of the last connected host.
 * The subscription user id selects a user-specific storage name for both
 * reading and writing, so one account can neither restore nor overwrite
 * another account's host.
 */
class RemoteConnectionHistory(
    private val account: () -> SubscriptionAccount,
    private val read: (String) -> String?,
    private val write: (String, String) -> Unit
) {
    /**
     * A null user id gives no key, so without a user nothing is read or written.
     */
    private fun key(owner: SubscriptionAccount) = owner.userId?.let { "quanemex_remote_last_connected_host.$it" }

    fun lastHost(): String? = key(account())?.let(read)

    /** Persists [host] only if it is one of [knownHosts] and [owner] is still the current account. */
    fun record(owner: SubscriptionAccount, host: String, knownHosts: Set<String>): Boolean {
        // A write from a session whose account has since changed is dropped. So is a host outside
        // the known set.
        if (owner != account() || host !in knownHosts) return false
        val name = key(owner) ?: return false
        write(name, host)
        return true
    }
}
