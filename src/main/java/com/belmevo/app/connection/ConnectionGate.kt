package com.belmevo.app.connection

import android.util.Log
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.data.subscription.SubscriptionAccount
import com.belmevo.app.data.subscription.SubscriptionRepository
import com.belmevo.app.ui.cc.AgentDisplayMode
import com.belmevo.app.websocket.UnifiedWSManager
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Decides whether auto-connect has a usable target.
 *
 * Hardware presence is cached per account: [refresh] stores the snapshot
 * under the account it was fetched for, and [hasAnyUsableTarget] only uses
 * it while that account is still the current one. An account change
 * therefore invalidates the cached snapshot without an explicit clear.
 */
@Singleton
class ConnectionGate @Inject constructor(
    private val cloudAPI: QuanemexCloudAPI,
    private val wsManager: UnifiedWSManager,
    private val agentDisplayMode: AgentDisplayMode,
    private val subscriptions: SubscriptionRepository
) {

    companion object {
        private const val TAG = "ConnectionGate"

        /**
         * Pure decision over the gate inputs. [loaded] is true only when a
         * hardware snapshot exists for the current account and the
         * entitlement state confirms the account is free.
         */
        fun decide(
            inAgentMode: Boolean,
            subscriptionActive: Boolean,
            activatedModes: Set<String>,
            hasHardware: Boolean,
            loaded: Boolean
        ): Boolean = when {
            inAgentMode -> true
            subscriptionActive || activatedModes.contains("relay") ||
                activatedModes.contains("hermes") -> true
            hasHardware -> true
            // Confirmed free without hardware: don't auto-connect.
            loaded -> false
            // Hardware state is unknown here, so fail open.
            else -> true
        }
    }

    private data class Hardware(val account: SubscriptionAccount, val present: Boolean)

    /** Last hardware snapshot, tagged with the account it was fetched for. */
    @Volatile private var hardware: Hardware? = null

    /**
     * Refreshes the subscription state, then fetches the devices for the
     * current account. A failed device fetch is logged and leaves the cache
     * unchanged. The snapshot is only cached if the account did not change
     * while refreshing and fetching.
     */
    suspend fun refresh() {
        val beforeAccount = subscriptions.state.value.account
        subscriptions.refresh()
        val devices = runCatching { cloudAPI.getMyDevices() }
            .onFailure { Log.w(TAG, "getMyDevices failed", it) }.getOrNull() ?: return
        if (subscriptions.state.value.account != beforeAccount) return
        hardware = Hardware(beforeAccount, devices.isNotEmpty())
    }

    /**
     * Whether to auto-connect. The cached hardware snapshot is only trusted
     * while it belongs to the current account. Synchronous: it only reads
     * the current values of the subscription, mode and activated-modes state.
     */
    fun hasAnyUsableTarget(): Boolean {
        val snapshot = subscriptions.state.value
        val hw = hardware?.takeIf { it.account == snapshot.account }
        return decide(
            inAgentMode = agentDisplayMode.mode.value != "none",
            subscriptionActive = snapshot.isEntitled,
            activatedModes = wsManager.activatedModes.value,
            hasHardware = hw?.present == true,
            // Only trust a confirmed-free state once hardware was fetched for this account.
            loaded = hw != null && snapshot.isConfirmedFree
        )
    }
}
