/*
 * Keeps one account's end-to-end encryption policy and device keys in step with the server.
 * activate binds the signed-in account, updatePolicy changes its policy, and deactivate drops it.
 * Each account switch clears the previous account's pending sends and all stored keys, and bumps a
 * generation counter. Server answers are applied only while the same user and generation are still
 * current, so a late answer for one account never lands on another.
 */
package com.belmevo.app.data.crypto

import com.belmevo.app.data.local.PreferencesManager
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.data.remote.SupabaseAuth
import com.belmevo.app.data.subscription.AccountSubscriptionStore
import com.belmevo.app.data.subscription.SubscriptionAccount
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Coordinates E2E without letting a logout or account swap supply another account's key decision. */
@Singleton
class E2EAccountCoordinator @Inject constructor(
    private val auth: SupabaseAuth,
    private val preferences: PreferencesManager,
    private val keyStore: E2EKeyStore,
    private val pendingSendStore: E2EPendingSendStore,
    private val api: QuanemexCloudAPI,
    private val accounts: AccountSubscriptionStore
) {
    /**
     * Serializes activate, updatePolicy and each poll step. deactivate does not take it, so the
     * active user and generation can still change while a locked call waits on the network.
     */
    private val mutex = Mutex()
    private val policies = E2EPolicyOwner(accounts)
    /**
     * SupervisorJob keeps one failed poller from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @Volatile private var activeUserId: String? = null
    /**
     * Bumped on every account switch, policy update and deactivate. A snapshot that no longer
     * matches marks a network answer as stale.
     */
    @Volatile private var generation: Long = 0

    suspend fun activate(isNewSignup: Boolean = false): Boolean {
        val owner = auth.getRequestAccount()
        val userId = owner.userId ?: return false

        mutex.withLock {
            policies.check(owner)
            // Runs only on a real account change; activating the same account again keeps its keys
            // and pending sends.
            if (activeUserId != userId) {
                activeUserId?.let { clearPendingForAccount(it) }
                activeUserId = userId
                generation++
                keyStore.clearAll()
            }
            if (isNewSignup) preferences.enrollNewAccountE2E(userId, owner) else preferences.applyAccountE2E(userId, owner)

            val requestGeneration = generation
            // deactivate can run during this fetch, so the answer is dropped unless the same user
            // and generation are still current.
            val remote = fetchPolicy(owner)?.takeIf { activeUserId == userId && generation == requestGeneration }
            remote?.let { applyRemote(owner, it) }
            policies.check(owner)
            if (preferences.e2eProtectionRequired) publishPhoneKeys(owner)
            return preferences.e2eProtectionRequired
        }
    }

    suspend fun updatePolicy(enabled: Boolean): QuanemexCloudAPI.E2EPolicyResponse {
        val owner = policies.capture()
        val userId = owner.userId!!

        return mutex.withLock {
            policies.check(owner)
            if (activeUserId != userId) {
                activeUserId?.let { clearPendingForAccount(it) }
                activeUserId = userId
                generation++
                keyStore.clearAll()
            }
            // Always bumped, even for the same account, so a confirmation poller from an earlier
            // update stops at its next check.
            generation++
            // Raise the barrier before the network call; the previous value is
            // restored if the outcome of the request cannot be fetched afterwards.
            val previousEnabled = preferences.e2eProtectionRequired
            // Only enabling is written before the request; a disable is recorded only from the
            // server answer.
            if (enabled) preferences.setE2eEnabledForAccount(true, userId, owner)
            try {
                val result = api.e2eSetPolicy(enabled, owner)
                policies.check(owner)
                applyRemote(owner, result)
                if (result.enabled) publishPhoneKeys(owner)
                if (!result.enabled && result.confirmed == false) scheduleDisableConfirmation(owner, result.revision, generation)
                result
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                policies.check(owner)
                val fetched = fetchPolicy(owner)
                policies.check(owner)
                // The server's current state is preferred; the pre-call value is written back only
                // if that fetch also fails.
                if (fetched != null) applyRemote(owner, fetched) else preferences.setE2eEnabledForAccount(previousEnabled, userId, owner)
                throw e
            }
        }
    }

    /**
     * The generation bump is what turns in-flight activate, updatePolicy or poller results stale.
     */
    fun deactivate() {
        activeUserId?.let { clearPendingForAccount(it) }
        activeUserId = null
        generation++
        keyStore.clearAll()
    }

    // Clears the pending sends of every agent type for the account.
    private fun clearPendingForAccount(userId: String) {
        pendingSendStore.clear(userId, "cc")
        pendingSendStore.clear(userId, "codex")
        pendingSendStore.clear(userId, "cursor")
        pendingSendStore.clear(userId, "kimi")
        pendingSendStore.clear(userId, "opencode")
        pendingSendStore.clear(userId, "antigravity")
        pendingSendStore.clear(userId, "dsh")
        pendingSendStore.clear(userId, "pi")
    }

    private suspend fun applyRemote(owner: SubscriptionAccount, remote: QuanemexCloudAPI.E2EPolicyResponse) {
        preferences.applyRemoteE2EPolicy(owner.userId!!, remote.enabled, remote.revision, remote.confirmed, owner)
    }

    /**
     * Returns null on any failure other than cancellation, and rechecks the owner on both paths.
     */
    private suspend fun fetchPolicy(owner: SubscriptionAccount) = try {
        api.e2eFetchPolicy(owner).also { policies.check(owner) }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        policies.check(owner); null
    }

    private suspend fun publishPhoneKeys(owner: SubscriptionAccount): Boolean {
        var ok = true
        for (type in listOf("cc", "codex", "cursor", "kimi", "dsh", "opencode", "antigravity", "pi")) {
            policies.check(owner)
            // The publish call comes before && so every type is still tried after a failure. For
            // example, if codex fails, ok becomes false but cursor and the rest still publish.
            ok = keyStore.publishDeviceKey(api, type, owner) && ok
            policies.check(owner)
        }
        return ok
    }

    private fun scheduleDisableConfirmation(owner: SubscriptionAccount, revision: Int, expectedGeneration: Long) {
        scope.launch {
            // Polls at most 30 times, one second apart, so about 30 seconds in all.
            repeat(30) {
                delay(1_000)
                mutex.withLock {
                    if (activeUserId != owner.userId || !policies.isCurrent(owner) || generation != expectedGeneration) return@launch
                    // A failed fetch only ends this attempt; the next one runs after the delay.
                    val confirmed = fetchPolicy(owner) ?: return@withLock
                    if (generation != expectedGeneration || activeUserId != owner.userId) return@launch
                    // Answers older than the revision from the update are ignored. Polling stops
                    // once the server reports enabled, or any confirmed value other than false.
                    if (confirmed.revision >= revision) {
                        applyRemote(owner, confirmed)
                        if (confirmed.enabled || confirmed.confirmed != false) return@launch
                    }
                }
            }
        }
    }
}
