package com.belmevo.app.data.remote

import android.content.SharedPreferences
import com.belmevo.app.data.local.AgentWorkDeviceStore
import com.belmevo.app.data.model.AgentWorkContext
import com.belmevo.app.data.model.CCSession
import com.belmevo.app.data.model.CodexSessionWindow
import com.belmevo.app.data.model.CodexSessionWindowRequest
import java.io.IOException
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import org.json.JSONObject

@Singleton
class QuanemexCloudAPI @Inject constructor(
    private val workDevices: AgentWorkDeviceStore,
    private val agentSessionCache: AgentSessionMemoryCache,
    private val agentSessionPrefs: SharedPreferences,
    private val homeSessionPrefs: SharedPreferences
) {

    private suspend fun refreshAgentSessions(
        engine: String,
        context: AgentWorkContext?,
        body: CodexSessionWindowRequest?
    ): AgentSessionPayload {
        val workContext = context
            ?: throw IOException("work_computer_unavailable")
        val ticket = workDevices.ticket()
        // A context that no longer matches the ticket's account, this engine or the store's
        // current context ends the refresh as a cancellation, not an error.
        if (
            workContext.accountId != ticket.account.userId ||
            workContext.engine != engine ||
            workContext != workDevices.context(engine)
        ) throw CancellationException()
        val namespace = workContext.cacheNamespace
        val payload = try {
            post(
                workContext.path("/api/v1/$engine/sessions/refresh"),
                if (engine == "codex") body?.body() else null,
                account = ticket.account
            ) as JSONObject
        } catch (e: Exception) {
            // Only a message containing "HTTP 503" becomes the bridge-offline error; any other
            // failure is rethrown unchanged.
            if (e.message?.contains("HTTP 503") == true) throw CCBridgeOfflineException() else throw e
        }
        // A missing flag counts as false, so the refresh fails.
        if (!payload.optBoolean("snapshotRefreshed", false)) {
            throw IllegalStateException("codex_sidebar_refresh_unavailable")
        }
        // Codex snapshots are only accepted when they come from the official sidebar.
        if (engine == "codex" &&
            payload.optJSONObject("sessionListHealth")?.optString("source") != "official_sidebar"
        ) throw IllegalStateException("codex_sidebar_refresh_unavailable")
        // The device ticket is rechecked after the request, after parsing and before the disk
        // write, so a switch of account or device mid-refresh never writes sessions into the new
        // one's cache.
        if (!workDevices.current(ticket)) throw CancellationException()
        val parsed = parseSessions(payload, engine)
        if (!workDevices.current(ticket)) throw CancellationException()
        val visible = parsed.sessions.filter {
            it.sourceDeviceId == workContext.workDeviceId
        }
        val stored = agentSessionCache.store(
            namespace,
            engine,
            parsed.copy(sessions = visible)
        )
        if (!workDevices.current(ticket)) throw CancellationException()
        saveAgentSessionsToDisk(namespace, engine, stored)
        // The stored payload holds only this device's sessions, but includeResult comes from the
        // unfiltered parse.
        return stored.copy(includeResult = parsed.includeResult)
    }

    fun cachedCodexSessionWindow(context: AgentWorkContext? = workDevices.context("codex")): CodexSessionWindow? {
        val actual = context ?: return null
        val ticket = workDevices.ticket()
        // Returns null instead of disk data when the context is stale.
        if (
            actual.accountId != ticket.account.userId ||
            actual.engine != "codex" ||
            actual != workDevices.context("codex")
        ) return null
        return loadAgentSessionWindowFromDisk(actual.cacheNamespace, "codex")
    }

    fun cachedCCSessions(
        engine: String = "cc",
        context: AgentWorkContext? = workDevices.context(engine)
    ): Pair<List<CCSession>, Boolean>? {
        val actual = context ?: return null
        val ticket = workDevices.ticket()
        if (
            actual.accountId != ticket.account.userId ||
            actual.engine != engine ||
            actual != workDevices.context(engine)
        ) return null
        val payload = loadAgentSessionsFromDisk(actual.cacheNamespace, engine)?.payload ?: return null
        // Sessions read from disk carry no live run state.
        return payload.sessions.filter { it.sourceDeviceId == actual.workDeviceId }
            .map { it.copy(isRunning = false, runningSince = null) } to false
    }

    suspend fun invalidateAgentSessionCache(engine: String) {
        agentSessionCache.invalidate(getAgentSessionCacheNamespace(), engine)
        // Both the default namespace and the current context's namespace are dropped for this
        // engine.
        workDevices.context(engine)?.let { agentSessionCache.invalidate(it.cacheNamespace, engine) }
    }

    suspend fun clearAgentSessionCaches() {
        agentSessionCache.clear()
        // apply() writes asynchronously; the in-memory prefs are cleared at once.
        agentSessionPrefs.edit().clear().apply()
        homeSessionPrefs.edit().clear().apply()
    }

    suspend fun renameCCSession(session: CCSession, title: String): CCSession =
        renameAgentSession("cc", session, title)

    suspend fun renameCodexSession(session: CCSession, title: String): CCSession =
        renameAgentSession("codex", session, title)

}
