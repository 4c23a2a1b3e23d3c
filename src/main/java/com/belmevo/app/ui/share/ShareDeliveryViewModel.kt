/*
 * Routes one shared handoff to the conversation its target names and records the outcome in the
 * handoff store, either with markRouted or with a notice followed by drop. Both routes first
 * require the handoff's user id to match the signed-in account. Each route captures that account
 * before any suspension and checks it again afterwards, so a switch during a lookup discards the
 * result. Non-managed engines are looked up through findSession and opened through the display
 * mode's open requests. The opencode, kimi, pi and dsh engines go through routeToManaged and their
 * own stores.
 */
package com.belmevo.app.ui.share

import androidx.lifecycle.ViewModel
import com.belmevo.app.data.local.AgentWorkDeviceStore
import com.belmevo.app.data.model.CCSession
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.data.subscription.AccountSubscriptionState
import com.belmevo.app.data.subscription.AccountSubscriptionStore
import com.belmevo.app.data.subscription.SubscriptionAccount
import com.belmevo.app.ui.cc.AgentDisplayMode
import com.belmevo.app.ui.cc.AgentOpenRequests
import com.belmevo.app.ui.dsh.DshStore
import com.belmevo.app.ui.kimi.KimiStore
import com.belmevo.app.ui.kimi.OpenCodeStore
import com.belmevo.app.ui.pi.PiStore
import com.belmevo.app.util.L10n
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

// Tap-to-route: one handoff and its parsed target resolve to one route, reusing the managed
// stores and the in-app open requests (`AgentOpenRequests`, cache-then-fetch lookup).
@HiltViewModel
class ShareDeliveryViewModel @Inject constructor(
    val store: ShareHandoffStore,
    private val api: QuanemexCloudAPI,
    private val accounts: AccountSubscriptionStore,
    private val displayMode: AgentDisplayMode,
    private val kimi: KimiStore,
    private val openCode: OpenCodeStore,
    private val pi: PiStore,
    private val dsh: DshStore,
    private val workDevices: AgentWorkDeviceStore
) : ViewModel() {
    val accountState: StateFlow<AccountSubscriptionState> = accounts.state
    /**
     * Signal to start a NEW conversation for a handoff. Emits the handoff id
     * (the handoff is already held by the store).
     */
    val newSessionRequests = MutableStateFlow<String?>(null)

    /**
     * Clears all five display flags, so no agent pane stays selected.
     */
    fun showMainConversation() {
        displayMode.claudeCode = false
        displayMode.codex = false
        displayMode.cursor = false
        displayMode.grok = false
        displayMode.computer = false
    }

    /**
     * Only "codex" sets the codex flag; any other engine string, including "cursor" or "grok",
     * sets claudeCode. No flag is cleared first.
     */
    private fun showEngine(engine: String) {
        if (engine == "codex") displayMode.codex = true else displayMode.claudeCode = true
    }

    /**
     * If the handoff's user id does not match, this returns without touching the store, so the
     * handoff stays pending.
     */
    suspend fun routeToSession(handoff: ShareHandoff) {
        val signedInAccount = accounts.state.value.account
        if (signedInAccount.userId != handoff.userId) return
        val sessionSelection = handoff.target
        val engine = sessionSelection.engine
        val found = findSession(sessionSelection)
        // findSession suspends, so the account may have changed meanwhile; a changed account
        // abandons the result without routing or dropping.
        if (accounts.state.value.account != signedInAccount) return
        when (found) {
            is Lookup.Found -> {
                if (open(engine, found.session)) {
                    store.markRouted(handoff.id, engine, found.session.key)
                } else {
                    store.notice(L10n.ShareToAgent.computerUnreachable)
                    store.drop(handoff.id)
                }
            }
            Lookup.Gone -> {
                // The conversation is gone: say so and start a fresh one in the same lane.
                store.notice(L10n.ShareToAgent.sessionGone)
                beginNewSession(handoff)
            }
            // The lookup could not decide, so the target is opened optimistically as an idle
            // snapshot, and the route is recorded under its session key or "" when the key is
            // null.
            Lookup.Unknown -> {
                val resolvedEngine = engine
                if (open(resolvedEngine, snapshotOf(sessionSelection))) {
                    store.markRouted(handoff.id, resolvedEngine, sessionSelection.sessionKey ?: "")
                } else {
                    store.notice(L10n.ShareToAgent.computerUnreachable)
                    store.drop(handoff.id)
                }
            }
        }
    }

    /** Builds an idle session from the target alone, so it can be opened without a fetched list. */
    private fun snapshotOf(target: ShareTarget): CCSession = CCSession(
        target.sessionKey ?: "",
        target.title,
        "idle",
        target.cwd ?: "",
        target.cwd ?: "",
        0,
        null,
        target.deviceId
    )

    /**
     * Does not touch the store; whatever observes newSessionRequests starts the conversation for
     * this handoff id.
     */
    fun beginNewSession(handoff: ShareHandoff) {
        showEngine(handoff.target.engine)
        newSessionRequests.value = handoff.id
    }

    /**
     * A refused snapshot request returns false without switching panes, and callers then report
     * the computer as unreachable.
     */
    private fun open(engine: String, session: CCSession): Boolean {
        val account = accounts.state.value.account
        if (!displayMode.openRequests.requestSnapshot(engine, AgentOpenRequests.Snapshot.CC(session), account)) return false
        showEngine(engine)
        return true
    }

    /**
     * Lookup order: a null key gives Gone; a readable scope tries the cache, then up to two
     * fetches, where the first successful fetch decides Found or Gone; otherwise the source
     * catalog for the device is read. Cancellation is always rethrown.
     */
    private suspend fun findSession(target: ShareTarget): Lookup {
        val sessionKey = target.sessionKey ?: return Lookup.Gone
        val scope = api.workDevices.context(target.engine)
        if (scope != null && ShareToAgentPolicy.canReadSelectedComputer(target.deviceId, scope.workDeviceId)) {
            // Hydrated cache answers the recent conversation without a round trip.
            api.cachedCCSessions(target.engine, scope)?.first?.let { cached ->
                cached.firstMatching(sessionKey, target)?.let { return Lookup.Found(it) }
            }
            // return inside the inline repeat leaves findSession itself; only when both attempts
            // throw does control fall through to the catalog lookup below.
            repeat(2) {
                try {
                    val fresh = api.getCCSessions(target.engine, context = scope)
                    return fresh.first.firstMatching(sessionKey, target)?.let { Lookup.Found(it) }
                        ?: Lookup.Gone
                } catch (t: CancellationException) {
                    throw t
                } catch (_: Exception) { /* retry once */ }
            }
        }
        // For example, with a null target deviceId and no scope, there is no device to query, so
        // the result is Unknown rather than Gone.
        val device = target.deviceId ?: scope?.workDeviceId ?: return Lookup.Unknown
        return try {
            val account = accounts.state.value.account
            val fresh = api.sourceAgentCatalog(target.engine, device, account = account)
            // This requires an exact sourceDeviceId match, which is stricter than firstMatching's
            // handling of missing ids.
            fresh.cc.firstOrNull { it.key == sessionKey && it.sourceDeviceId == device }?.let { Lookup.Found(it) }
                ?: Lookup.Gone
        } catch (t: CancellationException) {
            throw t
        } catch (_: Exception) {
            Lookup.Unknown
        }
    }

    /**
     * A device mismatch rejects a session only when both ids are known. For example, target device
     * "A" with a session whose sourceDeviceId is null still matches on the key alone.
     */
    private fun List<CCSession>.firstMatching(sessionKey: String, target: ShareTarget): CCSession? = firstOrNull {
        if (it.key != sessionKey) return@firstOrNull false
        if (target.deviceId != null && it.sourceDeviceId != null && it.sourceDeviceId != target.deviceId) return@firstOrNull false
        true
    }

    suspend fun routeToManaged(handoff: ShareHandoff) {
        val signedInAccount = accounts.state.value.account
        // A signed-out account with no userId leaves the handoff untouched.
        val currentUserId = signedInAccount.userId ?: return
        if (currentUserId != handoff.userId) return
        val target = handoff.target
        val deviceId = target.deviceId
        val sessionKey = target.sessionKey
        // A device with no session key means a new conversation is requested. It is allowed only
        // when the work device store belongs to this account and its computerId is the target
        // device.
        if (!deviceId.isNullOrBlank() && sessionKey == null) {
            val currentDeviceState = workDevices.state.value
            val canCreateHere = currentDeviceState.account == signedInAccount &&
                currentDeviceState.computerId == deviceId
            if (!canCreateHere) {
                store.notice(L10n.ShareToAgent.computerUnreachable)
                store.drop(handoff.id)
                return
            }
            // An unrecognized engine is dropped without any notice.
            when (target.engine) {
                "opencode" -> openCode.enter()
                "kimi" -> kimi.enter()
                "pi" -> pi.enter()
                "dsh" -> dsh.enter()
                else -> {
                    store.drop(handoff.id)
                    return
                }
            }
            // "new" stands in as the session key because no session exists yet.
            store.markRouted(handoff.id, target.engine, "new")
            return
        }
        // Reached with a blank device id, or a null or blank session key.
        if (deviceId.isNullOrBlank() || sessionKey.isNullOrBlank()) {
            store.notice(L10n.ShareToAgent.sessionUnavailable)
            store.drop(handoff.id)
            return
        }
        // Every openTarget failure other than cancellation is treated as not opened. The
        // stillCurrent lambda lets each store check whether this handoff is still current while it
        // works.
        val opened = try {
            when (target.engine) {
                "kimi" -> kimi.openTarget(deviceId, sessionKey, currentUserId) { stillCurrent(signedInAccount, handoff) }
                "dsh" -> dsh.openTarget(deviceId, sessionKey, currentUserId) { stillCurrent(signedInAccount, handoff) }
                "pi" -> pi.openTarget(deviceId, sessionKey, currentUserId) { stillCurrent(signedInAccount, handoff) }
                "opencode" -> openCode.openTarget(deviceId, sessionKey, currentUserId) { stillCurrent(signedInAccount, handoff) }
                else -> false
            }
        } catch (t: CancellationException) {
            throw t
        } catch (_: Exception) {
            false
        }
        // If the account changed or another handoff replaced this one as pending, the outcome is
        // not recorded.
        if (!stillCurrent(signedInAccount, handoff)) return
        if (opened) store.markRouted(handoff.id, target.engine, sessionKey) else {
            store.notice(L10n.ShareToAgent.sessionUnavailable)
            store.drop(handoff.id)
        }
    }

    /**
     * Current means the same account is signed in and this handoff is still the store's pending
     * one.
     */
    private fun stillCurrent(account: SubscriptionAccount, handoff: ShareHandoff): Boolean =
        accounts.state.value.account == account && store.pending.value?.id == handoff.id

    /**
     * Found carries the matched session. Gone means no session key or no match in a fetched list.
     * Unknown means neither could be determined, because no device was known or the catalog call
     * failed.
     */
    sealed interface Lookup {
        data class Found(val session: CCSession) : Lookup
        data object Gone : Lookup
        data object Unknown : Lookup
    }
}
