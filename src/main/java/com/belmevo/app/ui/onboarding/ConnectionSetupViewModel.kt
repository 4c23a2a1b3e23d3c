/*
 * Drives the computer-selection step of onboarding: it lists the user's non-revoked work
 * computers, records the chosen one in the shared work-device store, then checks agent presence
 * and bridge catalog rows for that computer. statuses expects choose to have selected the same
 * device first, and each network method times out after 15 seconds.
 */
package com.belmevo.app.ui.onboarding

import android.os.SystemClock
import androidx.lifecycle.ViewModel
import com.belmevo.app.data.local.AgentWorkDeviceStore
import com.belmevo.app.data.model.AgentBridgeCatalogRow
import com.belmevo.app.data.model.LoginDevice
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.data.remote.SupabaseAuth
import com.belmevo.app.ui.components.AgentPresenceReducer
import com.belmevo.app.ui.components.AgentPresenceSnapshot
import com.belmevo.app.ui.settings.ControlDevicePolicy
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withTimeout

@HiltViewModel
class ConnectionSetupViewModel @Inject constructor(
    private val api: QuanemexCloudAPI,
    private val auth: SupabaseAuth
) : ViewModel() {
    val selection: StateFlow<AgentWorkDeviceStore.Selection> = api.workDevices.state
    val email get() = auth.userEmail

    /**
     * Revoked devices are dropped before the policy filter; running past 15 seconds throws a
     * timeout cancellation.
     */
    suspend fun computers(): List<LoginDevice> = withTimeout(15_000) {
        ControlDevicePolicy.visibleDevices(
            api.getLoginDevices(false).devices.filter { it.revokedAt == null }
        ).filter { it.isWorkComputer() }
    }

    /**
     * Returns false and leaves the store unchanged when id is not in computers; otherwise it
     * stores display names for every listed computer under the ticket read first, then returns the
     * store's selection result.
     */
    fun choose(id: String, computers: List<LoginDevice>): Boolean {
        val ticket = selection.value.account
        computers.find { it.deviceId == id } ?: return false
        api.workDevices.updateComputers(
            computers.associate { it.deviceId to ControlDevicePolicy.computerDisplayName(it.deviceName) },
            ticket
        )
        return api.workDevices.selectComputer(id, ticket)
    }

    suspend fun statuses(device: String): AgentSetupObservation = withTimeout(15_000) {
        val ticket = api.workDevices.ticket()
        val userId = ticket.account.userId ?: throw CancellationException()
        // A failed catalog lookup leaves the per-engine states unknown instead of failing the whole check.
        val catalog: List<AgentBridgeCatalogRow>? = try {
            api.getAgentBridgeCatalog()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
        val snapshot: AgentPresenceSnapshot = api.getAgentPresence(userId, device, null)
        // If the ticket went stale or another computer was picked while the calls ran, the result
        // is dropped by cancelling.
        if (!api.workDevices.current(ticket, false) || selection.value.computerId != device) throw CancellationException()
        // A fresh reducer is used on each call, and a rejected snapshot throws
        // IllegalStateException.
        val presence = AgentPresenceReducer().also {
            check(it.accept(snapshot, device, SystemClock.elapsedRealtime())) { "Check failed." }
        }
        // claude is looked up as engine "cc", and codex and cursor by their own names; grok is
        // always null, and every value is null without a catalog, e.g. a "cc" row for this device
        // gives claude true, codex false.
        val rows = listOf("claude", "codex", "cursor", "grok").associateWith { agent ->
            if (agent == "grok") null
            else catalog?.any { it.engine == (if (agent == "claude") "cc" else agent) && it.loginDeviceId == device }
        }
        AgentSetupObservation(presence, rows)
    }
}
