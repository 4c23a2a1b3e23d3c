package com.belmevo.app.ui.cursor

import com.belmevo.app.data.crypto.E2EKeyStore
import com.belmevo.app.data.local.PreferencesManager
import com.belmevo.app.data.local.VoiceRecordingDao
import com.belmevo.app.data.remote.AccountWorkOwner
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.data.subscription.AccountSubscriptionStore
import com.belmevo.app.util.AgentSendRetryTicker
import com.belmevo.app.util.NetworkMonitor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import java.util.Collections
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import javax.inject.Inject
import javax.inject.Singleton

// Delivers pending cursor sends for the current account, retrying them when the
// network comes back and pausing around an account reset.
@Singleton
class CursorReliableDelivery @Inject constructor(
    private val api: QuanemexCloudAPI,
    private val store: CursorSessionStore,
    private val prefs: PreferencesManager,
    private val keyStore: E2EKeyStore,
    private val voiceDao: VoiceRecordingDao,
    private val accounts: AccountSubscriptionStore,
    private val network: NetworkMonitor,
) {
    /**
     * SupervisorJob keeps one failing collector or send from cancelling the others in this scope.
     */
    private val scope =
        CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val work = AccountWorkOwner(scope) {
        accounts.state.value.account
    }

    private val posting = Collections.synchronizedSet(LinkedHashSet<String>())
    private val checks = LinkedHashMap<String, Job>()

    private suspend fun accountId(): String? = work.requireCurrent().userId

    suspend fun pauseForAccountReset() {
        work.pauseAndJoin()
    }

    fun resumeAfterAccountReset() = work.resume()

    /**
     * This must stay declared above the init block. Kotlin initializes properties in declaration
     * order, so moving it below would leave it null when init calls kick().
     */
    private val networkRetryTicker = AgentSendRetryTicker(
        scope = scope,
        hasWaitingWork = ::hasNetworkWaiting,
        retry = ::resumeWaiting,
    )

    init {
        scope.launch {
            // The first emission is skipped so only later invalidations trigger a check. The
            // startup kick at the end of init covers the initial state.
            store.invalidations.drop(1).collect {
                accounts.state.value.account.userId?.let { account ->
                    val pending = store.loadPending(account)
                    if (pending.any { it.waitingForNetwork }) {
                        networkRetryTicker.kick()
                    }
                }
            }
        }
        scope.launch {
            // Every emitted value triggers resumeWaiting, with no filtering.
            network.available.collect {
                resumeWaiting()
            }
        }
        networkRetryTicker.kick()
    }

    /**
     * Reports false when no account is signed in.
     */
    private fun hasNetworkWaiting(): Boolean =
        accounts.state.value.account.userId?.let { account ->
            store.loadPending(account).any { it.waitingForNetwork }
        } == true

    suspend fun submit(intentId: String, retry: Boolean = false) {
        work.run {
            submitOwned(intentId, retry)
        }
    }

}
