/*
 * Keeps the signed-in account's subscription and usage up to date and exposes them through the
 * store's state flow. Each refresh asks the store for a request, then hands that request back
 * through complete or fail. Purchase verification, management links, push payloads and checkout
 * each take a snapshot of the account before suspending, and drop their result if the account
 * changed in the meantime. A mutex allows only one checkout session to be created at a time.
 */
package com.belmevo.app.data.subscription

import android.content.Context
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.data.remote.SupabaseAuth
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject

@Singleton
class SubscriptionRepository @Inject constructor(
    private val auth: SupabaseAuth,
    private val api: QuanemexCloudAPI,
    private val store: AccountSubscriptionStore,
    private val googlePlayVerifier: GooglePlayPurchaseVerifier,
    @ApplicationContext private val context: Context,
) {
    val state: StateFlow<AccountSubscriptionState> = store.state

    /**
     * The SupervisorJob keeps a failed background refresh from cancelling the user-id collector
     * that was launched in init.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val checkoutMutex = Mutex()

    init {
        scope.launch {
            var previousUserId: String? = null
            // The first emission never clears the cache. For example, starting with user "a" keeps
            // it, a later switch to "b" clears it, and signing out to null clears it again.
            var initialized = false
            // collectLatest cancels a refresh that is still running for the previous user. refresh
            // then fails its request and rethrows the cancellation.
            auth.currentUserIdFlow.collectLatest { userId ->
                if (initialized && userId != previousUserId) {
                    // 이전 계정 usage가 새 계정 UI로 번지면 안 된다.
                    HostedUsageCacheStore.clear(context)
                }
                initialized = true
                previousUserId = userId
                if (userId != null) {
                    // 로컬 snapshot은 첫 화면만 채우고, 이후 값은 서버에서 갱신한다.
                    HostedUsageCacheStore.load(context, userId)?.let { cached ->
                        store.restoreUsage(userId, cached)
                    }
                    refresh()
                }
            }
        }
    }

    suspend fun refresh() {
        // A null request means the store did not start a refresh, so the call returns without
        // doing any work.
        val request = store.beginRefresh() ?: return
        try {
            val subscription = api.getSubscription()
            store.complete(request, subscription)
            // Usage is fetched only after the subscription has been stored. refreshUsage swallows
            // its own errors, so a usage failure cannot mark this refresh as failed.
            refreshUsage()
        } catch (cancelled: CancellationException) {
            store.fail(request)
            throw cancelled
        } catch (_: Exception) {
            // 실패 시 request 소유권만 해제한다.
            store.fail(request)
        }
    }

    suspend fun refreshUsage() {
        val request = store.beginUsage() ?: return
        try {
            val usage = BillingUsagePayload.decode(api.getUsage())
            when {
                // An undecodable payload is ignored. The cache is written only when the store
                // accepts the usage and the request's account has a user id.
                usage == null -> Unit
                store.completeUsage(request, usage) ->
                    request.account.userId?.let { userId ->
                        HostedUsageCacheStore.save(context, userId, usage)
                    }
                else -> Unit
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            // 조회 실패 시 마지막 확정값만 유지한다.
        }
    }

    suspend fun verifyGooglePlayPurchase(
        purchase: GooglePlayPurchase,
    ): GooglePlayVerificationResult {
        val startingAccount = state.value.account
        if (startingAccount.userId == null) {
            return GooglePlayVerificationResult.Rejected("not_authenticated")
        }
        val result = googlePlayVerifier.verify(
            purchase = purchase,
            account = startingAccount,
        )
        // An Accepted result is still turned into a rejection if the account changed while verify
        // was suspended.
        if (state.value.account != startingAccount) {
            return GooglePlayVerificationResult.Rejected("account_changed")
        }
        if (
            result is GooglePlayVerificationResult.Accepted &&
            result.subscriptionRefreshRequired
        ) {
            refresh()
        }
        return result
    }

    suspend fun managementUrl(management: String): String? {
        val expectedAccount = state.value.account
        val currentSubscription = state.value.subscription
        // Returns null when signed out, when no subscription is loaded, or when no lifecycle
        // record uses the requested management type.
        if (expectedAccount.userId == null || currentSubscription == null) return null
        val lifecycle = currentSubscription.lifecycleRecords.orEmpty()
        if (lifecycle.none { it.management == management }) return null

        val url = when (management) {
            "stripe" -> api.getPortalUrl(expectedAccount)
            "app_store" -> "https://apps.apple.com/account/subscriptions"
            else -> return null
        }
        // 조회 중 계정이 바뀌었으면 오래된 관리 URL을 새 계정 UI에 적용하지 않는다.
        if (url.isBlank() || expectedAccount != state.value.account) return null
        return url
    }

    /**
     * 동일 계정 compact payload를 현재 구독에 병합해 적용하고, 적용되면 전체 refresh는 백그라운드로 실행한다.
     */
    fun applyPush(account: SubscriptionAccount, json: JSONObject): Boolean {
        // current is used only when the state belongs to the same account. The key set tells the
        // merge which fields the compact payload actually carried.
        val incoming = SubscriptionPayload.decode(json) ?: return false
        val current = state.value.takeIf { it.account == account }?.subscription
        val merged = SubscriptionPayload.mergeCompact(incoming, current, json.keys().asSequence().toSet())
        val accepted = store.applyPush(account, merged)
        if (accepted) {
            // The account is checked again because it may change before this coroutine runs.
            scope.launch {
                if (state.value.account == account) refresh()
            }
        }
        return accepted
    }

    suspend fun checkoutUrl(): String? {
        // 진행 중인 checkout이 있으면 세션을 중복 생성하지 않는다.
        if (!checkoutMutex.tryLock()) return null
        try {
            val expectedAccount = state.value.account
            // Refreshing first makes canSubscribe reflect the server before a session is created.
            refresh()
            // 갱신 중 계정이 바뀌었거나 구독할 수 없으면 링크를 만들지 않는다.
            if (state.value.account != expectedAccount || !state.value.canSubscribe) return null
            // Falls back to plus_monthly when there is no billing plan or the plan is not in
            // checkoutPlans.
            val preferredPlan = state.value.subscription
                ?.billing
                ?.plan
                ?.takeIf { it in HostedAIPlan.checkoutPlans }
                ?: "plus_monthly"
            val url = api.createCheckout(preferredPlan, expectedAccount)
            return url
                .takeIf {
                    it.isNotBlank() &&
                        state.value.account == expectedAccount &&
                        state.value.canSubscribe
                }
        } finally {
            checkoutMutex.unlock()
        }
    }
}
