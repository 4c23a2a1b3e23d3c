/*
 * Ties key work to the current account. ticket snapshots the account and revision, commit runs its
 * action only if both are unchanged, and clear bumps revision, which invalidates earlier tickets
 * and keys.
 */
package com.belmevo.app.data.crypto

import com.belmevo.app.data.subscription.AccountSubscriptionStore
import com.belmevo.app.data.subscription.SubscriptionAccount

class E2EKeyScope(private val accounts: AccountSubscriptionStore) {
    data class Ticket(
        val account: SubscriptionAccount,
        val revision: Long,
    )

    private var revision = 0L

    fun ticket(): Ticket = synchronized(accounts) {
        Ticket(accounts.state.value.account, revision)
    }

    fun key(engine: String, session: String): String = synchronized(accounts) {
        val account = accounts.state.value.account
        // The length prefix keeps owner ids that contain colons from colliding with other fields,
        // e.g. "a:b" gives "3:a:b:...".
        val owner = account.userId.orEmpty()
        "${owner.length}:$owner:${account.generation}:$revision:$engine:$session"
    }

    fun <T> commit(ticket: Ticket, action: () -> T): T? = synchronized(accounts) {
        val account = accounts.state.value.account
        // A ticket taken with no signed-in user never commits.
        if (ticket.account.userId == null ||
            ticket.account != account ||
            ticket.revision != revision
        ) return null
        action()
    }

    fun clear(action: () -> Unit): Unit = synchronized(accounts) {
        revision += 1
        action()
    }
}
