package com.belmevo.app.data.crypto

import com.belmevo.app.data.subscription.AccountSubscriptionStore
import com.belmevo.app.data.subscription.SubscriptionAccount
import java.util.concurrent.CancellationException

/**
 * Serializes cryptographic policy / key-map changes against account replacement.
 *
 * Account-bound callers capture their account value and commit through this
 * owner; a mismatch cancels the mutation before it is applied.
 */
internal class E2EPolicyOwner(private val accounts: AccountSubscriptionStore) {
    /**
     * Throws at once if the current account has no userId, so no holder can ever be captured
     * without one.
     */
    fun capture(): SubscriptionAccount {
        val account = accounts.state.value.account
        check(account)
        return account
    }

    fun check(owner: SubscriptionAccount) {
        // Java's CancellationException, so coroutine callers treat it as cancellation rather than
        // failure.
        if (!isCurrent(owner)) throw CancellationException("e2e_account_changed")
    }

    fun isCurrent(owner: SubscriptionAccount): Boolean =
        owner.userId != null && accounts.state.value.account == owner

    /**
     * The ownership check and the block run under one monitor on accounts, so other code that
     * synchronizes on accounts cannot interleave between them.
     */
    fun <T> commit(owner: SubscriptionAccount, block: () -> T): T = synchronized(accounts) {
        check(owner)
        block()
    }
}
