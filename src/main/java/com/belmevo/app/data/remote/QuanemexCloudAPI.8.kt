package com.belmevo.app.data.remote

import com.belmevo.app.data.local.AgentWorkDeviceStore
import com.belmevo.app.data.model.AgentBridgeCatalogRow
import com.belmevo.app.data.model.AgentWorkContext
import com.belmevo.app.data.model.CCSession
import com.belmevo.app.data.model.CodexSessionCatalog
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import org.json.JSONObject

@Singleton
class QuanemexCloudAPI @Inject constructor(
    private val auth:          SupabaseAuth,
    private val workDevices:   AgentWorkDeviceStore,
    private val client:        OkHttpClient,
) {

    suspend fun getAgentBridgeCatalog(): List<AgentBridgeCatalogRow> {
        // Taken before the request so the response can be checked against the work-device state
        // that is current when it arrives.
        val ticket = workDevices.ticket()
        // check() throws IllegalStateException when the account has no user.
        check(ticket.account.userId != null)
        val response = get("/api/v1/bridges/me", timedClient(12L), ticket.account) as JSONObject
        // If that state changed during the request, the response is dropped as a coroutine
        // cancellation and never stored or returned.
        if (!workDevices.current(ticket, false)) throw CancellationException()
        val bridges = response.getJSONArray("bridges")
        val result = buildList {
            for (index in 0 until bridges.length()) {
                val value = bridges.getJSONObject(index)
                val engine = value.optString("engine")
                val deviceId = ccStr(value, "loginDeviceId")
                // Unknown engines and rows without a login device are skipped rather than treated
                // as errors.
                if (engine !in setOf("cc", "codex", "cursor", "dsh", "opencode") ||
                    deviceId.isNullOrBlank()) {
                    continue
                }
                add(
                    AgentBridgeCatalogRow(
                        engine = engine,
                        bridgeId = value.getString("bridgeId"),
                        loginDeviceId = deviceId,
                        machineName = ccStr(value, "machineName"),
                        version = ccStr(value, "version"),
                        state = ccStr(value, "state")?.takeIf {
                            // An unknown or missing state falls back to the "online" flag, and
                            // without that flag the row reads "offline".
                            it in setOf("online", "reconnecting", "offline")
                        } ?: if (value.optBoolean("online")) "online" else "offline"
                    )
                )
            }
        }
        workDevices.updateCatalog(result, ticket.account)
        return result
    }

    suspend fun refreshWorkConnections() {
        val account = auth.getRequestAccount()
        // With no signed-in user, nothing is refreshed and no error is raised.
        if (account.userId == null) return
        // Login devices first, then the bridge catalog, both on behalf of the request account.
        withContext(AccountRequestOwner(account)) {
            getLoginDevices()
            getAgentBridgeCatalog()
        }
    }

    // Récupère les sessions d'un moteur + le statut de connexion
    suspend fun getCCSessions(
        engine: String = "cc",
        forceNetwork: Boolean = false,
        context: AgentWorkContext = workDevices.context(engine)
    ): Pair<List<CCSession>, Boolean> {
        val payload = loadAgentSessions(engine, forceNetwork, context)
        return payload.sessions to payload.bridgeOnline
    }

    // Same as getCCSessions() for Codex, but also returns the session window.
    suspend fun getCodexSessionCatalog(
        forceNetwork: Boolean = false,
        context: AgentWorkContext = workDevices.context("codex")
    ): CodexSessionCatalog {
        val payload = loadAgentSessions("codex", forceNetwork, context)
        return CodexSessionCatalog(
            payload.sessions,
            payload.bridgeOnline,
            payload.sessionWindow
        )
    }

}
