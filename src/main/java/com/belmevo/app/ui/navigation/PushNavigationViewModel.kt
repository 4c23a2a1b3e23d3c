/*
 * Turns push notification routes into in-app destinations for the active account and opens the
 * agent sessions they point to. resolveEvent parses a route and fetches the event detail. It then
 * stores that detail as a result page (resultDetail), records it as a pending system-page read
 * (systemRead), or turns it into a session route. resultOwner ties the held detail to the account
 * that fetched it. The UI later reports painted pages so the push is marked read, and open
 * dispatches a session target by source with account and stillCurrent checks around each remote
 * call.
 */
package com.belmevo.app.ui.navigation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.data.subscription.AccountSubscriptionState
import com.belmevo.app.data.subscription.AccountSubscriptionStore
import com.belmevo.app.data.subscription.SubscriptionAccount
import com.belmevo.app.service.PushEventPolicy
import com.belmevo.app.service.PushSessionPolicy
import com.belmevo.app.service.PushVisibilityReporter
import com.belmevo.app.ui.cc.AgentDisplayMode
import com.belmevo.app.ui.cc.AgentOpenRequests
import com.belmevo.app.ui.dsh.DshStore
import com.belmevo.app.ui.kimi.AntigravityReleasePolicy
import com.belmevo.app.ui.kimi.AntigravityStore
import com.belmevo.app.ui.kimi.KimiStore
import com.belmevo.app.ui.kimi.OpenCodeStore
import com.belmevo.app.ui.pi.PiStore
import com.belmevo.app.util.L10n
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

@HiltViewModel
class PushNavigationViewModel @Inject constructor(
    private val api: QuanemexCloudAPI,
    private val accounts: AccountSubscriptionStore,
    private val displayMode: AgentDisplayMode,
    private val dsh: DshStore,
    private val pi: PiStore,
    private val kimi: KimiStore,
    private val openCode: OpenCodeStore,
    private val antigravity: AntigravityStore,
    val visibility: PushVisibilityReporter,
) : ViewModel() {
    val accountState: StateFlow<AccountSubscriptionState> = accounts.state
    /**
     * Event detail shown on the notification_result page; null while no result is held.
     */
    val resultDetail = MutableStateFlow<JSONObject?>(null)
    /** The route of the push that opened the app, waiting for the navigation host to open it. */
    val pendingPayload = MutableStateFlow<String?>(null)
    /**
     * Account that fetched the held result or system page; reads are marked only while this is
     * still the active account.
     */
    private var resultOwner: SubscriptionAccount? = null
    /**
     * Route name and detail of a subscription or login_devices event whose read mark waits until
     * that page is painted.
     */
    private var systemRead: Pair<String, JSONObject>? = null

    init {
        // A shown result belongs to one account; drop it once another account is active.
        viewModelScope.launch {
            accounts.state.collect { state ->
                if (resultOwner != null && state.account != resultOwner) dismissResult()
            }
        }
    }

    /**
     * False whenever no result is held, because the active account is never null here while
     * resultOwner is.
     */
    fun ownsResult(): Boolean = resultOwner == accounts.state.value.account

    /**
     * Returns the route to navigate to, or null when the route doesn't parse, targets another
     * user, the fetch fails, the source is held, or the account changed meanwhile.
     */
    suspend fun resolveEvent(route: String): String? {
        val account = accounts.state.value.account
        val event = PushEventPolicy.parse(route) ?: return null
        // The parsed event pairs the target user id (first) with the event id (second) passed to
        // pushEvent.
        if (account.userId != event.first) return null
        return try {
            val detail = api.pushEvent(event.second, account)
            // Re-reading the active account after the suspending fetch drops a detail that arrived
            // for an account no longer in use.
            if (AntigravityReleasePolicy.isHeld(detail.optString("source")) || account != accounts.state.value.account) return null
            // A control-kind conversation event whose state isn't "current" is shown as a result
            // page with an explanatory body instead of opening the conversation.
            if (detail.optString("route") == "conversation" && detail.optString("kind") in PushEventPolicy.controls && detail.optString("state") != "current") {
                detail.put("body", if (L10n.isZh()) "这项请求已处理或已失效。请在原会话查看最新状态。" else "This request was handled or is no longer available. Check the original conversation for its current state.")
                resultOwner = account
                resultDetail.value = detail
                return "notification_result"
            }
            if (detail.optString("route") == "reminders") {
                resultOwner = account
                resultDetail.value = detail
                return "notification_result"
            }
            // These system pages are opened directly by route name; marking them read is deferred
            // to systemPagePainted.
            if (detail.optString("route") in setOf("subscription", "login_devices")) {
                resultOwner = account
                systemRead = detail.getString("route") to detail
                return detail.getString("route")
            }
            // Every other event becomes a session route built from the detail's source, session,
            // device and runtime fields under the active user id.
            PushSessionPolicy.route(
                null,
                detail.optString("source"),
                detail.optString("sessionId"),
                account.userId,
                detail.optString("sourceDeviceId"),
                detail.optString("runtimeKind"),
                detail.opt("kapOwner")?.toString(),
            )
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            null
        }
    }

    suspend fun resultPainted(id: String) {
        val owner = resultOwner ?: return
        // Marks read only the painted result that matches the held detail's eventId, so a stale
        // page can't mark a newer event.
        if (owner != accounts.state.value.account || resultDetail.value?.optString("eventId") != id) return
        try {
            api.markPushRead(listOf(id), owner)
        } catch (error: CancellationException) { throw error } catch (error: Exception) {}
    }

    suspend fun systemPagePainted(route: String) {
        val owner = resultOwner ?: return
        val target = systemRead ?: return
        if (target.first != route || owner != accounts.state.value.account) return
        try {
            api.markPushRead(listOf(target.second.getString("eventId")), owner)
            // Cleared only if no newer system event replaced it during the suspending call, so
            // that one keeps its pending read.
            if (systemRead == target) systemRead = null
        } catch (error: CancellationException) { throw error } catch (error: Exception) {}
    }
    /**
     * Clearing all three together keeps a later painted page from marking an event of a previous
     * account.
     */
    fun dismissResult() { resultDetail.value = null; resultOwner = null; systemRead = null }

    fun owns(target: PushSessionPolicy.Target) =
        accounts.state.value.account.userId == target.accountId

    /**
     * Sets each listed agent display flag to false.
     */
    fun selectCloudPaper() {
        displayMode.claudeCode = false; displayMode.codex = false
        displayMode.openCode = false; displayMode.dsh = false; displayMode.kimi = false
        displayMode.cursor = false; displayMode.grok = false; displayMode.computer = false
    }

    /**
     * Returns true only when a view was actually requested; stillCurrent lets the caller abandon a
     * navigation that has moved on, and it is rechecked after remote lookups.
     */
    suspend fun open(target: PushSessionPolicy.Target, stillCurrent: () -> Boolean = { true }): Boolean {
        val account = accounts.state.value.account
        // A target without a source device can't be resolved, so it is rejected before any store
        // or network call.
        if (!stillCurrent() || account.userId != target.accountId || target.sourceDeviceId.isBlank()) return false
        return try {
            when (target.source) {
                "opencode" -> openCode.openTarget(target.sourceDeviceId, target.sessionId, target.accountId, stillCurrent)
                "antigravity" -> antigravity.openTarget(target.sourceDeviceId, target.sessionId, target.accountId, stillCurrent)
                "dsh" -> dsh.openTarget(target.sourceDeviceId, target.sessionId, target.accountId, stillCurrent)
                "pi" -> pi.openTarget(target.sourceDeviceId, target.sessionId, target.accountId, stillCurrent, target.runtimeKind, target.piOwnerEpoch)
                "kimi" -> kimi.openTarget(target.sourceDeviceId, target.sessionId, target.accountId, stillCurrent, target.kapOwner())
                "computer" -> {
                    // The remote row opens only if it still belongs to the target's device and
                    // nothing changed during the fetch.
                    val row = api.remoteComputerPaper(target.sessionId, account)
                    if (stillCurrent() && account == accounts.state.value.account &&
                        row.sourceDeviceId == target.sourceDeviceId
                    ) {
                        displayMode.requestOpen("computer", row.id)
                        displayMode.computer = true
                        true
                    } else false
                }
                else -> {
                    // Sources without a dedicated store are looked up in the device's agent
                    // catalog.
                    val catalog = api.sourceAgentCatalog(target.source, target.sourceDeviceId, account = account)
                    // Only an unambiguous match in the catalog is opened.
                    val snapshot: AgentOpenRequests.Snapshot = when (target.source) {
                        "cc", "codex" -> (catalog.cc.singleOrNull {
                            it.key == target.sessionId && it.sourceDeviceId == target.sourceDeviceId
                        } ?: if (target.source == "codex") {
                            api.consoleCodexSession(target.sessionId, target.sourceDeviceId, account)
                        } else null)?.let { AgentOpenRequests.Snapshot.CC(it) }
                        "cursor" -> catalog.cursor.singleOrNull {
                            it.id == target.sessionId && it.sourceDeviceId == target.sourceDeviceId
                        }?.let { AgentOpenRequests.Snapshot.Cursor(it) }
                        "grok" -> catalog.grok.singleOrNull {
                            it.key == target.sessionId && it.sourceDeviceId == target.sourceDeviceId
                        }?.let { AgentOpenRequests.Snapshot.Grok(it) }
                        else -> null
                    } ?: return false
                    // The display flag is set only after requestSnapshot accepts the snapshot for
                    // this account.
                    if (stillCurrent() && account == accounts.state.value.account &&
                        displayMode.openRequests.requestSnapshot(target.source, snapshot, account)
                    ) {
                        when (target.source) {
                            "grok" -> displayMode.grok = true
                            "cursor" -> displayMode.cursor = true
                            "cc" -> displayMode.claudeCode = true
                            "codex" -> displayMode.codex = true
                            else -> return false
                        }
                        // Only the four catalog sources that produced a snapshot reach this
                        // branch.
                        true
                    } else false
                }
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Any other failure reports the target as not opened.
            false
        }
    }
}
