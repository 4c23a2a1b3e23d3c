package com.belmevo.app.data.remote

import com.belmevo.app.data.crypto.E2EKeyStore
import com.belmevo.app.data.local.PreferencesManager
import com.belmevo.app.data.model.CCSession
import com.belmevo.app.data.model.CodexSessionListHealth
import com.belmevo.app.data.subscription.SubscriptionAccount
import com.belmevo.app.ui.codex.CodexSidebarSyncState
import com.belmevo.app.ui.codex.codexSidebarSyncState
import com.belmevo.app.ui.cursor.CursorSession
import com.belmevo.app.ui.cursor.decodeCursorSessionSnapshot
import com.belmevo.app.ui.remote.RemoteAgentCatalog
import com.belmevo.app.ui.remote.RemoteAgentRow
import java.net.URLEncoder
import javax.inject.Singleton
import okhttp3.OkHttpClient
import org.json.JSONObject

@Singleton
class QuanemexCloudAPI(
    private val prefs: PreferencesManager,
    private val e2eKeyStore: E2EKeyStore,
    private val client: OkHttpClient
) {

    // ══════════════════════════════════════════════════════
    // Remote agent catalog
    // ══════════════════════════════════════════════════════

    // Loads the session catalog of a remote agent source, checks the account
    // around the request, and keeps only sessions from the given source device.
    suspend fun sourceAgentCatalog(
        source: String,
        sourceDeviceId: String,
        force: Boolean,
        account: SubscriptionAccount
    ): RemoteAgentCatalog {
        // The account is checked before the request, after the response and before returning. The
        // request suspends, so a check made before it may no longer hold afterwards.
        checkRequestAccount(account)
        // "claude" and "cc" both use the "cc" endpoint. Any other source fails before a request is
        // made.
        val kind = when (source) {
            "claude", "cc" -> "cc"
            "codex", "grok", "cursor" -> source
            else -> throw IllegalArgumentException("remote_agent_catalog_unavailable")
        }
        // Form encoding keeps the id intact in the query. For example, "a b&c" becomes "a+b%26c".
        val deviceScope = URLEncoder.encode(sourceDeviceId, "UTF-8")
        val encodedDeviceScope = "?deviceId=$deviceScope"
        // Only a forced codex load adds "/refresh", giving
        // "/api/v1/codex/sessions/refresh?deviceId=…". Every other case reads
        // "/api/v1/{kind}/sessions?deviceId=…".
        val path = "/api/v1/$kind/sessions" +
            (if (kind == "codex" && force) "/refresh" else "") +
            encodedDeviceScope
        // A refresh is a POST with an empty body and gets a longer timedClient value (12 against
        // 8) than a plain read.
        val json = if (kind == "codex" && force) {
            post(path, JSONObject(), timedClient(12), account)
        } else {
            get(path, timedClient(8), account)
        }
        checkRequestAccount(account)
        val responseBridgeOnline = json.optBoolean("bridgeOnline")
        var bridgeOnline = responseBridgeOnline
        var codexSidebarState: CodexSidebarSyncState? = null
        var ccSessions: List<CCSession> = emptyList()
        var cursorSessions: List<CursorSession> = emptyList()
        var grokSessions: List<GrokSession> = emptyList()
        val rows: List<RemoteAgentRow> = when (kind) {
            "codex", "cc" -> {
                if (kind == "codex") {
                    // A codex reply controlled by another device is rejected, so its sessions are
                    // never shown under this one.
                    if (ccStr(json, "currentControlDeviceId") != sourceDeviceId) {
                        throw IllegalStateException("remote_agent_source_mismatch")
                    }
                    // A forced load fails unless the server confirms the snapshot was actually
                    // refreshed.
                    if (force && !json.optBoolean("snapshotRefreshed")) {
                        throw IllegalStateException("remote_agent_refresh_unverified")
                    }
                    val healthJson = json.optJSONObject("sessionListHealth")
                    val health = if (healthJson != null) {
                        CodexSessionListHealth(
                            source = healthJson.optString("source"),
                            observedAt = healthJson.optLong("observedAt"),
                            lastOfficialAt = if (healthJson.isNull("lastOfficialAt")) {
                                null
                            } else {
                                healthJson.optLong("lastOfficialAt")
                            },
                            ageMs = if (healthJson.isNull("ageMs")) {
                                null
                            } else {
                                healthJson.optLong("ageMs")
                            }
                        )
                    } else {
                        null
                    }
                    val syncState = codexSidebarSyncState(responseBridgeOnline, health)
                    // A catalog snapshot is never reported as still syncing.
                    codexSidebarState = if (syncState == CodexSidebarSyncState.Syncing) {
                        CodexSidebarSyncState.Stale
                    } else {
                        syncState
                    }
                }
                // Codex and cc share one parser, so ccSessions also holds codex sessions.
                val parsed = parseSessions(json, kind)
                val parsedSessions = parsed.sessions
                    .filter { it.sourceDeviceId == sourceDeviceId }
                ccSessions = parsedSessions
                parsedSessions.map {
                    RemoteAgentRow(it.key, it.sourceDeviceId ?: "", it.displayName, it.cwd)
                }
            }
            "cursor" -> {
                val parsedSessions = decodeCursorSessionSnapshot(json, e2eKeyStore, prefs, this)
                    .filter { it.sourceDeviceId == sourceDeviceId }
                cursorSessions = parsedSessions
                parsedSessions.map {
                    RemoteAgentRow(it.id, it.sourceDeviceId, it.title, it.workspace)
                }
            }
            else -> {
                // A grok bridge only counts as online when the reply names the requested device.
                bridgeOnline = responseBridgeOnline &&
                    ccStr(json, "sourceDeviceId") == sourceDeviceId
                val parsedSessions = decodeGrokSessions(json).sessions
                    .filter { it.sourceDeviceId == sourceDeviceId }
                grokSessions = parsedSessions
                parsedSessions.map {
                    RemoteAgentRow(it.key, it.sourceDeviceId ?: "", it.displayName, it.cwd)
                }
            }
        }
        checkRequestAccount(account)
        return RemoteAgentCatalog(
            rows.filter {
                it.id.isNotBlank() && it.sourceDeviceId == sourceDeviceId
            },
            bridgeOnline,
            codexSidebarState,
            ccSessions,
            cursorSessions,
            grokSessions
        )
    }

}
