package com.belmevo.app.data.remote

import com.belmevo.app.data.crypto.E2ECodec
import com.belmevo.app.data.crypto.E2ECrypto
import com.belmevo.app.data.crypto.E2EKeyStore
import com.belmevo.app.data.crypto.E2EProtectedFrame
import com.belmevo.app.data.local.AgentWorkDeviceStore
import com.belmevo.app.data.local.PreferencesManager
import com.belmevo.app.data.model.CCSession
import com.belmevo.app.data.model.CodexIncludeResult
import com.belmevo.app.data.model.CodexSessionWindow
import java.util.Locale
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import okhttp3.HttpUrl
import org.json.JSONArray
import org.json.JSONObject

@Singleton
class QuanemexCloudAPI @Inject constructor(
    internal val prefs: PreferencesManager,
    internal val e2eKeyStore: E2EKeyStore,
    private val e2eCodec: E2ECodec,
    private val workDevices: AgentWorkDeviceStore,
    private val agentSessionCache: AgentSessionMemoryCache
) {
    companion object {
        /**
         * Only https URLs whose lowercased host is listed pass.
         */
        internal fun isTrustedMediaUrl(url: HttpUrl): Boolean =
            url.scheme == "https" && url.host.lowercase(Locale.ROOT) in TRUSTED_MEDIA_HOSTS
    }

    private suspend fun updateSelectedWorkCache(engine: String, session: CCSession) {
        // The cache is touched only when the engine's work device is the session's source and the
        // session is already cached.
        val work = workDevices.context(engine)
            ?.takeIf { it.workDeviceId == session.sourceDeviceId }
            ?: return
        val (current) = cachedCCSessions(engine, work) ?: return
        if (current.none { it.key == session.key }) return
        agentSessionCache.invalidate(work.cacheNamespace, engine)
        val updated = agentSessionCache.replace(work.cacheNamespace, engine, session, current)
        agentSessionCache.invalidate(work.cacheNamespace, engine)
        saveAgentSessionsToDisk(work.cacheNamespace, engine, updated, fetchedAtMs = 0L)
    }

    private suspend fun parseSessions(obj: JSONObject, engine: String): AgentSessionPayload {
        val bridgeOnline = obj.optBoolean("bridgeOnline", false)
        val window = if (engine == "codex") CodexSessionWindow.decode(obj.opt("sessionWindow")) else null
        val include = if (engine == "codex") CodexIncludeResult.decode(obj.opt("includeResult")) else null
        val arr = obj.optJSONArray("sessions") ?: JSONArray()
        val sessions = (0 until arr.length()).map { decodeSession(arr.getJSONObject(it)) }
        val protectedFrame = obj.optJSONObject("protectedFrame")
        if (protectedFrame == null) {
            // When protection is required, a plain snapshot without a protected frame is rejected
            // instead of being shown.
            if (prefs.e2eProtectionRequired) throw IllegalStateException("e2e_snapshot_proof_missing")
            val encryptedSessions = sessions.filter {
                E2ECrypto.isEnvelope(it.displayName) || it.summary?.let(E2ECrypto::isEnvelope) == true
            }
            e2eKeyStore.hydrateSessionKeys(
                this,
                engine,
                encryptedSessions.map(CCSession::key)
            )
            return AgentSessionPayload(sessions.map { session ->
                val titleIsEnvelope = E2ECrypto.isEnvelope(session.displayName)
                val summaryIsEnvelope = session.summary?.let(E2ECrypto::isEnvelope) == true
                if (!titleIsEnvelope && !summaryIsEnvelope) return@map session
                // A value that still looks like an envelope after decryption is dropped. The title
                // becomes empty and the summary becomes null.
                session.copy(
                    displayName = e2eCodec.decryptTitle(session.key, session.displayName)
                        ?.takeUnless(E2ECrypto::isEnvelope)
                        .orEmpty(),
                    summary = session.summary?.let { e2eCodec.decryptSummary(session.key, it) }
                        ?.takeUnless(E2ECrypto::isEnvelope)
                )
            }, bridgeOnline, window, include)
        }
        val outerSessions = protectedFrame.optJSONArray("sessions") ?: JSONArray()
        val expectedKeys = (0 until outerSessions.length()).mapNotNull { index ->
            outerSessions.optJSONObject(index)?.optString("sessionId")?.takeUnless(String::isBlank)
        }
        if (expectedKeys.isNotEmpty()) {
            e2eKeyStore.hydrateSessionKeys(this, engine, expectedKeys, requireProtectionProof = true)
        }
        // Cancellation is rethrown so it is never treated as a failed open and retried.
        val opened = try {
            E2EProtectedFrame.openInbound(protectedFrame, engine, e2eKeyStore, prefs.e2eProtectionRequired)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (initial: Exception) {
            // Without session ids there is nothing to hydrate, so a retry would only repeat the
            // same failure.
            if (expectedKeys.isEmpty()) throw initial
            // The retry hydrates again without requiring the protection proof, then opens the
            // frame once more.
            e2eKeyStore.hydrateSessionKeys(this, engine, expectedKeys)
            E2EProtectedFrame.openInbound(protectedFrame, engine, e2eKeyStore, prefs.e2eProtectionRequired)
        }
        val protectedSessions = opened.optJSONArray("sessions")
            ?: throw IllegalStateException("e2e_snapshot_malformed")
        // The live flag and termId always come from the outer session with the same key.
        // sourceDeviceId prefers the protected item.
        val asyncFields = sessions.associateBy(CCSession::key)
        val validated = LinkedHashMap<String, CCSession>()
        val sourceKeys = ArrayList<String>()
        for (index in 0 until protectedSessions.length()) {
            val item = protectedSessions.optJSONObject(index)
                ?: throw IllegalStateException("e2e_snapshot_malformed")
            val key = item.optString("sessionId")
            // The fields only have to be present. Empty values are accepted.
            if (key.isBlank() || !item.has("status") || !item.has("cwd") || !item.has("projectPath")) {
                throw IllegalStateException("e2e_snapshot_malformed")
            }
            sourceKeys.add(key)
            val previous = asyncFields[key]
            val title = item.optString("title").trim()
            validated[key] = decodeSession(item).copy(
                // A blank title falls back to the start of the session id.
                displayName = title.ifBlank { key.take(8) },
                live = previous?.live ?: false,
                termId = previous?.termId,
                sourceDeviceId = ccStr(item, "sourceDeviceId") ?: previous?.sourceDeviceId
            )
        }
        // The protected snapshot must list exactly the outer sessions, in the same order.
        val outerKeys = sessions.map(CCSession::key)
        // Comparing the key lists rejects any reordering, missing or extra entry. The size check
        // also catches duplicate ids, because the map keeps only one session per key while the
        // lists still match.
        if (sourceKeys != outerKeys || validated.size != sessions.size) {
            throw IllegalStateException("e2e_snapshot_malformed")
        }
        // Every key resolves here, because the check above proved the keys match the outer list.
        return AgentSessionPayload(outerKeys.map(validated::getValue), bridgeOnline, window, include)
    }
}
