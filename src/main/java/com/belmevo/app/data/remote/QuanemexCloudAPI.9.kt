package com.belmevo.app.data.remote

import com.belmevo.app.data.local.AgentWorkDeviceStore
import com.belmevo.app.data.model.AgentWorkContext
import com.belmevo.app.data.model.CCSession
import com.belmevo.app.data.model.CodexSessionCatalog
import com.belmevo.app.data.model.CodexSessionWindowRequest
import java.io.IOException
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import org.json.JSONObject

// Loading agent sessions through the memory cache, the on-disk copy and the network,
// and the refresh functions built on top of that.
@Singleton
class QuanemexCloudAPI @Inject constructor(
    val workDevices: AgentWorkDeviceStore,
    private val agentSessionCache: AgentSessionMemoryCache
) {

    private suspend fun loadAgentSessions(
        engine: String,
        force: Boolean,
        workContext: AgentWorkContext?
    ): AgentSessionPayload {
        // A missing context fails with an IO error, not a cancellation.
        val work = workContext ?: throw IOException("work_computer_unavailable")
        val ticket = workDevices.ticket()
        // The context must belong to the ticket's account, match the requested engine and still
        // equal the store's current context for it; a stale one cancels instead of failing as an
        // IO error.
        if (
            work.accountId != ticket.account.userId ||
            work.engine != engine ||
            work != workDevices.context(engine)
        ) {
            throw CancellationException()
        }
        val namespace = work.cacheNamespace
        loadAgentSessionsFromDisk(namespace, engine)?.let { cached ->
            // Disk copies are seeded with their live-state fields cleared and the bridge marked offline.
            agentSessionCache.seed(
                namespace,
                engine,
                cached.payload.copy(
                    sessions = cached.payload.sessions.map { it.copy(isRunning = false, activeTool = null) },
                    bridgeOnline = false
                ),
                0L
            )
        }
        val root = agentSessionCache.value(namespace, engine, force) {
            val json = get(work.path("/api/v1/$engine/sessions"), account = ticket.account) as JSONObject
            // The ticket is rechecked after each step, so a device switch mid-fetch cancels
            // instead of caching sessions under the old namespace.
            if (!workDevices.current(ticket)) throw CancellationException()
            val fresh = parseSessions(json, engine)
            if (!workDevices.current(ticket)) throw CancellationException()
            // Only sessions reported by this work device are kept, even if the server returns
            // others.
            val routed = fresh.sessions.filter { it.sourceDeviceId == work.workDeviceId }
            fresh.copy(sessions = routed)
        }
        if (!workDevices.current(ticket)) throw CancellationException()
        val fetchedAtMs = agentSessionCache.fetchedAtMs(namespace, engine)
        // Falls back to the current time when the cache holds no fetch time for this key.
        saveAgentSessionsToDisk(namespace, engine, root, fetchedAtMs ?: System.currentTimeMillis())
        return root
    }

    suspend fun refreshCCSessions(
        engine: String = "cc",
        context: AgentWorkContext? = workDevices.context(engine)
    ): Pair<List<CCSession>, Boolean> {
        val payload = refreshAgentSessions(engine, context, null)
        return payload.sessions to payload.bridgeOnline
    }

    suspend fun refreshCodexSessionCatalog(
        context: AgentWorkContext? = workDevices.context("codex"),
        request: CodexSessionWindowRequest? = null
    ): CodexSessionCatalog {
        val payload = refreshAgentSessions("codex", context, request)
        return CodexSessionCatalog(
            sessions = payload.sessions,
            bridgeOnline = payload.bridgeOnline,
            sessionWindow = payload.sessionWindow,
            includeResult = payload.includeResult
        )
    }
}
