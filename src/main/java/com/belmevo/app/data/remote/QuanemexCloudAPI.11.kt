package com.belmevo.app.data.remote

import com.belmevo.app.data.crypto.E2ECodec
import com.belmevo.app.data.crypto.E2EKeyStore
import com.belmevo.app.data.local.AgentWorkDeviceStore
import com.belmevo.app.data.model.CCSession
import com.belmevo.app.data.model.CodexSidebarAction
import com.belmevo.app.data.model.applyCodexSidebarMutation
import com.belmevo.app.data.model.normalizeAgentSessionTitle
import java.net.URLEncoder
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import okhttp3.OkHttpClient
import org.json.JSONObject

@Singleton
class QuanemexCloudAPI @Inject constructor(
    internal val e2eKeyStore: E2EKeyStore,
    private val e2eCodec: E2ECodec,
    private val workDevices: AgentWorkDeviceStore,
    internal val mutationClient: OkHttpClient,
    private val agentSessionCache: AgentSessionMemoryCache,
) {

    suspend fun mutateCodexSession(session: CCSession, action: CodexSidebarAction): CCSession {
        // Actions without a wire value are not server mutations and are rejected here.
        val wire = requireNotNull(action.wireValue) { "codex_sidebar_action_not_mutation" }
        val expected = workDevices.ticket()
        // Captured before the request so cache and disk writes can be skipped if the namespace
        // changes meanwhile.
        val cacheGeneration = agentSessionCacheNamespace
        val requestId = UUID.randomUUID().toString().lowercase(Locale.ROOT)
        // URLEncoder form-encodes spaces as "+", which a path segment would not read as a space,
        // so "a b" must become "a%20b".
        val encodedSessionId = URLEncoder.encode(session.key, "UTF-8").replace("+", "%20")
        val body = JSONObject()
            .put("requestId", requestId)
            .put("action", wire)
        val response = post("/api/v1/codex/sessions/$encodedSessionId/mutation", body, mutationClient, expected.account) as JSONObject
        // The work device or account may have changed while the request was in flight; the reply
        // is then dropped as a cancellation, not reported as an error.
        if (!workDevices.current(expected, false)) throw CancellationException()
        // The reply counts as an acknowledgement only if it echoes this session key and the same
        // wire action.
        if (!response.optBoolean("ok", false) || response.optString("sessionId", "") != session.key || response.optString("action", "") != wire) {
            throw IllegalStateException("codex_sidebar_mutation_no_ack")
        }
        // Apply the mutation locally only after the desktop acknowledged it.
        val mutated = applyCodexSidebarMutation(listOf(session), session.key, action).single()
        val cached = cachedCCSessions("codex")?.first.orEmpty().ifEmpty { listOf(session) }
        val result = agentSessionCache.replace(cacheGeneration, "codex", mutated, cached)
        // Checked again after the in-memory replace, so a stale generation is never written to
        // disk.
        if (cacheGeneration != agentSessionCacheNamespace) throw CancellationException()
        saveAgentSessionsToDisk(cacheGeneration, "codex", result)
        updateSelectedWorkCache("codex", mutated)
        return mutated
    }

    /** Renames an existing Claude/Codex session and updates the cached session list. */
    private suspend fun renameAgentSession(engine: String, session: CCSession, title: String): CCSession {
        val expected = workDevices.ticket()
        val cacheGeneration = agentSessionCacheNamespace
        val cleanTitle = normalizeAgentSessionTitle(title)
        val requestId = UUID.randomUUID().toString().lowercase(Locale.ROOT)
        // Make sure the session key is available before encrypting the title.
        if (e2eCodec.isEnabled) e2eKeyStore.ensureSessionKey(this@QuanemexCloudAPI, engine, session.key)
        // "cc" maps to "claude"; every other engine uses "codex".
        val aad = if (engine == "cc") "claude" else "codex"
        // The request id is bound into the encryption, and the same id must be used to decrypt the
        // acknowledged title.
        val encryptedTitle = e2eCodec.encryptRenameTitleStrict(cleanTitle, aad, session.key, requestId)
        val body = JSONObject().put("requestId", requestId).put("title", encryptedTitle).apply {
            // Sent only when a revision is known.
            session.titleRevision?.let { put("expectedTitleRevision", it) }
        }
        val encodedSessionId = URLEncoder.encode(session.key, "UTF-8").replace("+", "%20")
        val response = post("/api/v1/$engine/sessions/$encodedSessionId/title", body, mutationClient, expected.account) as JSONObject
        if (!workDevices.current(expected, false)) throw CancellationException()
        val storedTitle = ccStr(response, "title") ?: throw IllegalStateException("session_rename_no_ack")
        val nameSource = ccStr(response, "nameSource") ?: throw IllegalStateException("session_rename_no_ack")
        if (!response.optBoolean("ok", false) || response.optString("sessionId", "") != session.key) {
            throw IllegalStateException("session_rename_no_ack")
        }
        val acknowledgedTitle = e2eCodec.decryptRenameTitleStrict(storedTitle, aad, session.key, requestId)
        val updated = session.replacingTitle(
            title = acknowledgedTitle,
            nameSource = nameSource,
            titleRevision = ccStr(response, "titleRevision"),
            titleUpdatedAt = ccStr(response, "titleUpdatedAt"),
        )
        val cached = cachedCCSessions(engine)?.first.orEmpty().ifEmpty { listOf(session) }
        val result = agentSessionCache.replace(cacheGeneration, engine, updated, cached)
        if (cacheGeneration != agentSessionCacheNamespace) throw CancellationException()
        saveAgentSessionsToDisk(cacheGeneration, engine, result)
        updateSelectedWorkCache(engine, updated)
        return updated
    }
}
