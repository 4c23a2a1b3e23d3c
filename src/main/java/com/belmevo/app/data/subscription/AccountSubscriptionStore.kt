/*
 * Holds the current account's subscription state and issues revision-stamped requests, so only the
 * newest fetch for the same account can publish. activate switches accounts and resets the state.
 * beginRefresh and beginUsage hand out Requests. complete, completeUsage and fail apply a result
 * only if both the account and the revision still match. applyPush writes pushed data directly.
 * Every mutation is synchronized on the store instance.
 */
package com.belmevo.app.data.subscription

import com.belmevo.app.data.model.BillingUsage
import com.belmevo.app.data.model.SubscriptionInfo

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The process-local owner of account-scoped subscription facts. Every
 * refresh and usage fetch is authorized by a request bound to both the
 * account and the exact revision in which its result may be published;
 * stale callbacks and account switches cannot update a newer account.
 */
@Singleton
class AccountSubscriptionStore @Inject constructor() {
    data class Request(val account: SubscriptionAccount, val revision: Long)

    private val mutableState = MutableStateFlow(AccountSubscriptionState())
    val state: StateFlow<AccountSubscriptionState> = mutableState.asStateFlow()
    /**
     * Separate counters mean a usage fetch neither invalidates nor is invalidated by a
     * subscription refresh.
     */
    private var revision = 0L
    private var usageRevision = 0L

    @Synchronized
    fun activate(userId: String?) {
        val current = mutableState.value.account
        // Re-activating the same user, including null to null, keeps the loaded state.
        if (current.userId == userId) return
        revision += 1
        mutableState.value = AccountSubscriptionState(
            SubscriptionAccount(userId, current.generation + 1))
    }

    fun beginRefresh(): Request? = synchronized(this) {
        val account = mutableState.value.account
        if (account.userId == null) return null
        // Each refresh supersedes older ones: if revision 4 is in flight, this issues 5, and a
        // late complete for 4 returns false.
        revision += 1
        mutableState.value = mutableState.value.copy(phase = "loading")
        Request(account, revision)
    }

    fun beginUsage(): Request? = synchronized(this) {
        val account = mutableState.value.account
        if (account.userId == null) return null
        usageRevision += 1
        Request(account, usageRevision)
    }

    /**
     * Seeds usage only if nothing is loaded yet and all three required fields are present. It
     * ignores usageRevision, so a later completeUsage still overwrites it.
     */
    fun restoreUsage(userId: String, usage: BillingUsage): Boolean = synchronized(this) {
        if (mutableState.value.account.userId != userId ||
                mutableState.value.usage != null ||
                usage.monthlyPercent == null ||
                usage.windowPercent == null ||
                usage.windowActive == null) return false
        mutableState.value = mutableState.value.copy(usage = usage)
        true
    }

    fun completeUsage(request: Request, usage: BillingUsage): Boolean = synchronized(this) {
        if (request.account != mutableState.value.account || request.revision != usageRevision) {
            return false
        }
        mutableState.value = mutableState.value.copy(usage = usage)
        true
    }

    fun complete(request: Request, subscription: SubscriptionInfo): Boolean = synchronized(this) {
        if (request.account != mutableState.value.account || request.revision != revision) return false
        mutableState.value = mutableState.value.copy(phase = "confirmed", subscription = subscription)
        true
    }

    @Synchronized
    fun fail(request: Request) {
        if (request.account != mutableState.value.account || request.revision != revision) return
        // The previous subscription stays in place; only the phase changes.
        mutableState.value = mutableState.value.copy(phase = "error")
    }

    fun applyPush(account: SubscriptionAccount, subscription: SubscriptionInfo): Boolean = synchronized(this) {
        if (account.userId == null || account != mutableState.value.account) return false
        // Makes any in-flight refresh stale, so its older result cannot overwrite the pushed data.
        revision += 1
        mutableState.value = mutableState.value.copy(phase = "confirmed", subscription = subscription)
        true
    }
}
