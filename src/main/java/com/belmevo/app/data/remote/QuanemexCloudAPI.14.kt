package com.belmevo.app.data.remote

import com.belmevo.app.data.crypto.E2EKeyStore
import com.belmevo.app.data.crypto.E2EProtectedFrame
import com.belmevo.app.data.local.AgentWorkDeviceStore
import com.belmevo.app.data.local.PreferencesManager
import com.belmevo.app.data.model.AgentWorkContext
import com.belmevo.app.data.model.CCBridgeStatusInfo
import com.belmevo.app.data.model.CCEntry
import com.belmevo.app.data.model.CCTranscriptSlice
import java.io.IOException
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject

@Singleton
class QuanemexCloudAPI @Inject constructor(
    private val prefs: PreferencesManager,
    private val e2eKeyStore: E2EKeyStore,
    private val workDevices: AgentWorkDeviceStore,
    private val agentTranscriptClient: OkHttpClient,
    private val probeClient: OkHttpClient,
) {
    // ── CC Bridge (Desktop CC control) ──

    suspend fun getCCStatusInfo(
        engine: String = "cc",
        context: AgentWorkContext? = null,
    ): CCBridgeStatusInfo {
        // The ticket is taken before the request so that a reply arriving after a device or
        // account switch can be recognised as stale.
        val generation = workDevices.ticket()
        val path = context?.path("/api/v1/$engine/status") ?: "/api/v1/$engine/status"
        val json = get(path, httpClient = probeClient, account = generation.account)
        // A stale reply is dropped as a cancellation, so its bridge epoch and status are never
        // applied to the newer device.
        if (!workDevices.current(generation, context != null)) {
            throw CancellationException()
        }
        e2eKeyStore.noteBridgeEpoch(engine, json.optString("e2eBridgeEpoch"))
        return CCBridgeStatusInfo(
            bridgeOnline = json.optBoolean("bridgeOnline", false),
            desktopAlive = if (json.has("desktopAlive") && !json.isNull("desktopAlive")) json.optBoolean("desktopAlive") else null,
            sessionListHealth = decodeCodexSessionListHealth(
                json.optJSONObject("sessionListHealth")
            ),
        )
    }

    suspend fun getCCTranscript(sessionId: String, engine: String = "cc"): List<CCEntry> {
        return getCCTranscriptSlice(sessionId, engine = engine).entries
    }

    suspend fun getCCTranscriptSlice(
        sessionId: String,
        fromIndex: Int = 0,
        engine: String = "cc",
        tail: Int? = null,
        tailTurns: Int? = null,
        limit: Int? = null,
        parentSessionId: String? = null,
        preferTail: Boolean = false,
        maxBytes: Int = 24576,
    ): CCTranscriptSlice {
        val encodedSession = URLEncoder.encode(sessionId, "UTF-8")
        // A fresh id for each call must be echoed inside the protected payload, which ties the
        // reply to this request.
        val requestId = UUID.randomUUID().toString().lowercase()
        val query = buildString {
            if (engine == "codex" && parentSessionId == null) {
                // Only top-level codex transcripts send a byte budget, clamped to 24576..196608,
                // so 1000 becomes 24576 and 500000 becomes 196608.
                append("&maxBytes=")
                    .append(maxBytes.coerceIn(24576, 196608))
                    .append("&preferTail=")
                    .append(preferTail)
                append("&questionReplies=true")
            }
            when {
                tailTurns != null -> {
                    append("&tailTurns=").append(tailTurns.coerceAtLeast(0))
                    if (limit != null) append("&limit=").append(limit.coerceAtLeast(0))
                }
                tail != null -> {
                    append("&tail=").append(tail.coerceAtLeast(0))
                }
                else -> {
                    // An index of 0 is the server default, so it is left out.
                    if (fromIndex > 0) append("&fromIndex=").append(fromIndex)
                    if (limit != null) append("&limit=").append(limit.coerceAtLeast(0))
                }
            }
        }
        val path = if (engine == "codex" && parentSessionId != null) {
            "/api/v1/codex/subagent/transcript?parentSessionId=" +
                URLEncoder.encode(parentSessionId, "UTF-8") +
                "&sessionId=$encodedSession&requestId=$requestId$query"
        } else {
            "/api/v1/$engine/transcript?sessionId=$encodedSession&requestId=$requestId$query"
        }
        val raw = get(path, httpClient = agentTranscriptClient)
        val protectedFrame = raw.optJSONObject("protectedFrame")
        val json = if (protectedFrame == null) {
            // When protection is required, a plain reply is refused rather than trusted.
            if (prefs.e2eProtectionRequired) {
                throw IllegalStateException("e2e_transcript_proof_missing")
            }
            raw
        } else {
            // The session key must be in place before the frame is opened.
            e2eKeyStore.ensureSessionKey(this, engine, sessionId)
            E2EProtectedFrame.openInbound(
                protectedFrame,
                engine,
                e2eKeyStore,
                prefs.e2eProtectionRequired,
            ).also { payload ->
                if (payload.optString("sessionId") != sessionId ||
                    payload.optString("requestId") != requestId
                ) {
                    throw IllegalStateException("e2e_transcript_proof_mismatch")
                }
            }
        }
        // This check applies to both plain and protected replies.
        if (parentSessionId != null &&
            json.optString("parentSessionId") != parentSessionId
        ) {
            throw IllegalStateException("e2e_subagent_parent_mismatch")
        }
        val entriesJson = json.optJSONArray("entries") ?: JSONArray()
        // Without a total, it is derived from the slice end, so startIndex 40 with 10 entries
        // gives 50.
        val total = if (json.has("total")) {
            json.optInt("total")
        } else {
            json.optInt("startIndex", fromIndex) + entriesJson.length()
        }
        val observationJson = json.optJSONObject("observation")?.toString()
        // Size is measured on the raw reply, still framed if protected, and re-serialized. Other
        // engines report 0.
        val responseBytes = if (engine == "codex") raw.toString().toByteArray(Charsets.UTF_8).size else 0
        return CCTranscriptSlice(
            entries = decodeEntries(entriesJson),
            startIndex = json.optInt("startIndex", fromIndex),
            total = total,
            responseBytes = responseBytes,
            observationJson = observationJson,
            sliceNotFound = transcriptSliceNotFound(
                entriesJson.length(),
                total,
                json.optBoolean("notFound", false),
                raw.optBoolean("notFound", false),
            ),
        )
    }

    /** Directory listing on the desktop host, optionally aimed at the bridge of one source device. */
    suspend fun ccListDir(
        path: String? = null,
        engine: String = "cc",
        sourceDeviceId: String? = null,
    ): CCDirListing {
        val query = buildList {
            if (!path.isNullOrEmpty()) add("path=${URLEncoder.encode(path, "UTF-8")}")
            if (!sourceDeviceId.isNullOrEmpty()) {
                add("sourceDeviceId=${URLEncoder.encode(sourceDeviceId, "UTF-8")}")
            }
        }.joinToString("&")
        val suffix = if (query.isEmpty()) "" else "?$query"
        val json = get("/api/v1/$engine/listdir$suffix")
        // Only grok surfaces an error field, and an empty message is ignored.
        if (engine == "grok" && !json.isNull("error")) {
            json.optString("error").takeIf { it.isNotEmpty() }?.let { throw IOException(it) }
        }
        val entriesArr = json.optJSONArray("entries") ?: JSONArray()
        val entries = (0 until entriesArr.length()).map { i ->
            val o = entriesArr.getJSONObject(i)
            CCDirEntry(name = o.optString("name", ""), path = o.optString("path", ""))
        }
        return CCDirListing(
            path = json.optString("path", ""),
            parent = if (json.isNull("parent")) null else json.optString("parent", null),
            entries = entries,
        )
    }

}
