/*
 * Coroutine context element that ties a request to the account it started for. resolve throws
 * CancellationException unless that account has a userId, equals current, and matches any explicit
 * account.
 */
package com.belmevo.app.data.remote

import com.belmevo.app.data.subscription.SubscriptionAccount
import java.util.concurrent.CancellationException
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class AccountRequestOwner(val account: SubscriptionAccount) : AbstractCoroutineContextElement(Key) {

    companion object Key : CoroutineContext.Key<AccountRequestOwner>

    fun resolve(explicit: SubscriptionAccount?, current: SubscriptionAccount): SubscriptionAccount {
        /**
         * && binds tighter than ||, so explicit is compared only when it is non-null.
         */
        if (account.userId == null || account != current || explicit != null && explicit != account) {
            throw CancellationException("account_changed")
        }
        return account
    }
}
