package com.belmevo.app.data.remote

import android.content.SharedPreferences
import android.util.Log
import com.belmevo.app.data.model.CCSession
import com.belmevo.app.data.model.CodexSessionWindow
import javax.inject.Singleton
import okhttp3.HttpUrl
import org.json.JSONArray
import org.json.JSONObject

@Singleton
class QuanemexCloudAPI(
    private val agentSessionPrefs: SharedPreferences,
    private val homeSessionPrefs: SharedPreferences,
) {
    companion object {
        // Sidebar/list fields whose presence in the decoded JSON is tracked per session.
        private val SIDEBAR_PROJECTION_FIELDS = setOf(
            "pinned",
            "pinnedPosition",
            "projectId",
            "projectRoot",
            "projectPosition",
            "projectPinned",
            "recencyAt",
            "hasUnreadTurn",
            "activeFlags",
            "gitBranch",
            "archived",
        )

        /**
         * Both https and a host in TRUSTED_MEDIA_HOSTS are required, matched case-insensitively.
         * An http URL with a listed host returns false.
         */
        internal fun isTrustedMediaUrl(url: HttpUrl): Boolean =
            url.scheme == "https" && url.host.lowercase() in TRUSTED_MEDIA_HOSTS
    }

    /**
     * JSONObject.isNull is true for both absent and null keys, so either gives null for
     * pinnedPosition, projectPosition and hasUnreadTurn.
     */
    private fun decodeSession(json: JSONObject): CCSession {
        return CCSession(
            key = json.optString("key", json.optString("sessionId", "")),
            displayName = json.optString("displayName", json.optString("title", "")),
            status = json.optString("status", "idle"),
            cwd = json.optString("cwd", ""),
            projectPath = json.optString("projectPath", ""),
            totalMessages = json.optInt("totalMessages", 0),
            updatedAt = ccStr(json, "updatedAt", "lastActiveAt"),
            sourceDeviceId = ccStr(json, "sourceDeviceId", "source_device_id"),
            nameSource = ccStr(json, "nameSource"),
            live = json.optBoolean("live", false),
            controllable = json.optBoolean("controllable", false),
            termId = ccStr(json, "termId"),
            origin = ccStr(json, "origin"),
            openIn = ccStr(json, "openIn"),
            appChat = json.optBoolean("appChat", false),
            titleRevision = ccStr(json, "titleRevision"),
            titleUpdatedAt = ccStr(json, "titleUpdatedAt"),
            pinned = json.optBoolean("pinned", false),
            pinnedPosition = if (json.isNull("pinnedPosition")) null else json.optInt("pinnedPosition"),
            projectId = ccStr(json, "projectId"),
            projectRoot = ccStr(json, "projectRoot"),
            projectPosition = if (json.isNull("projectPosition")) null else json.optInt("projectPosition"),
            projectPinned = json.optBoolean("projectPinned", false),
            recencyAt = ccStr(json, "recencyAt"),
            hasUnreadTurn = if (json.isNull("hasUnreadTurn")) null else json.optBoolean("hasUnreadTurn"),
            activeFlags = json.optJSONArray("activeFlags")?.stringList()?.filter(String::isNotBlank),
            gitBranch = ccStr(json, "gitBranch"),
            archived = json.optBoolean("archived", false),
            sidebarProjectionFields = SIDEBAR_PROJECTION_FIELDS.filterTo(linkedSetOf()) { json.has(it) },
            summary = ccStr(json, "summary"),
            lastAgentMessageAt = ccStr(json, "lastAgentMessageAt"),
            source = ccStr(json, "source"),
        )
    }

    private fun loadAgentSessionsFromDisk(namespace: String, engine: String): DiskAgentSessionPayload? {
        // Any read or JSON error yields null here, which sends the load down the legacy fallback
        // path instead of throwing.
        val disk = runCatching {
            val prefs = agentSessionPrefs
            val raw = prefs.getString(agentSessionDiskKey(namespace, engine), null) ?: return@runCatching null
            val obj = JSONObject(raw)
            // A payload without a "sessions" array loads as an empty list.
            val arr = obj.optJSONArray("sessions") ?: JSONArray()
            DiskAgentSessionPayload(
                payload = AgentSessionPayload(
                    sessions = (0 until arr.length()).map { decodeSession(arr.getJSONObject(it)) },
                    bridgeOnline = obj.optBoolean("bridgeOnline", false),
                    sessionWindow = loadAgentSessionWindowFromDisk(namespace, engine),
                ),
                fetchedAtMs = obj.optLong("fetchedAtMs", 0L),
            )
        }.getOrNull()
        // Legacy cards are tried only when nothing usable was cached: no or unreadable entry, or
        // an offline entry with no sessions. Namespaces containing "|" never fall back to them.
        if ((disk == null || (!disk.payload.bridgeOnline && disk.payload.sessions.isEmpty())) &&
            !namespace.contains("|")
        ) {
            val legacySessions = migrateLegacyHomeSessionCards(namespace, engine)
            if (legacySessions.isNotEmpty()) {
                // A fetchedAtMs of 0 marks these cards as never fetched, as does a missing
                // fetchedAtMs on disk.
                return DiskAgentSessionPayload(
                    payload = AgentSessionPayload(
                        sessions = legacySessions,
                        bridgeOnline = false,
                    ),
                    fetchedAtMs = 0L,
                )
            }
        }
        return disk
    }

    /** Seeds the per-namespace home session card cache from the legacy per-engine key once,
     * then marks it migrated, removes the legacy key and afterwards reads only the new key. */
    private fun migrateLegacyHomeSessionCards(namespace: String, engine: String): List<CCSession> {
        // For example, namespace "u1" and engine "cc" give "belmevo_home_session_cards_u1_cc",
        // read from the legacy key "belmevo_home_session_cards_cc".
        val newKey = "belmevo_home_session_cards_${namespace}_$engine"
        val legacyKey = "belmevo_home_session_cards_$engine"
        val migratedKey = "agent_session_cache_migrated_${namespace}_$engine"
        val prefs = homeSessionPrefs
        val migrated = prefs.getBoolean(migratedKey, false)
        // Once the migrated flag is set, the legacy key is never read again and only the new key's
        // cards are passed in.
        val migratedSessions = selectAgentSessionMigration(
            decodeHomeSessionCards(prefs.getString(newKey, null)),
            if (migrated) emptyList() else decodeHomeSessionCards(prefs.getString(legacyKey, null)),
            migrated,
        )
        if (!migrated) {
            val persisted = JSONArray().also { arr ->
                migratedSessions.forEach { arr.put(encodeSession(it)) }
            }
            // The new cards, the migrated flag and the legacy key removal go in one editor, so
            // they are committed together.
            prefs.edit()
                .putString(newKey, persisted.toString())
                .putBoolean(migratedKey, true)
                .remove(legacyKey)
                .apply()
        }
        return migratedSessions
    }

    /**
     * A missing or malformed value yields an empty list rather than an exception.
     */
    private fun decodeHomeSessionCards(raw: String?): List<CCSession> = runCatching {
        if (raw == null) return@runCatching emptyList()
        val arr = JSONArray(raw)
        (0 until arr.length()).map { decodeSession(arr.getJSONObject(it)) }
    }.getOrDefault(emptyList())

    /**
     * Caches the agent-session list and its session window on disk. No-op for the signed-out
     * sentinel namespace.
     */
    private fun saveAgentSessionsToDisk(
        namespace: String,
        engine: String,
        payload: AgentSessionPayload,
        fetchedAtMs: Long = System.currentTimeMillis(),
    ) {
        // The signed-out sentinel namespace never gets a disk entry, so its sessions are not
        // reloaded later.
        if (namespace == "__signed_out__") return
        runCatching {
            val arr = JSONArray().also { jsonArray ->
                payload.sessions.forEach { jsonArray.put(encodeSession(it)) }
            }
            val obj = JSONObject()
                .put("fetchedAtMs", fetchedAtMs)
                .put("bridgeOnline", payload.bridgeOnline)
                .put("sessions", arr)
            val prefs = agentSessionPrefs
            val windowKey = agentSessionWindowDiskKey(namespace, engine)
            // When the payload has no session window, the stored window is removed, so an older
            // window is not loaded with newer sessions.
            prefs.edit()
                .putString(agentSessionDiskKey(namespace, engine), obj.toString())
                .also { e ->
                    payload.sessionWindow?.let { window ->
                        e.putString(windowKey, window.encode().toString())
                    } ?: e.remove(windowKey)
                }
                .apply()
        }.onFailure { error ->
            Log.w("QuanemexCloudAPI", "saveAgentSessionsToDisk: ${error.message}")
        }
    }

    private fun encodeSession(session: CCSession): JSONObject = JSONObject().apply {
        put("key", session.key)
        put("displayName", session.displayName)
        put("status", session.status)
        put("cwd", session.cwd)
        put("projectPath", session.projectPath)
        put("totalMessages", session.totalMessages)
        session.updatedAt?.let { put("updatedAt", it) }
        session.sourceDeviceId?.let { put("sourceDeviceId", it) }
        session.nameSource?.let { put("nameSource", it) }
        put("live", session.live)
        put("controllable", session.controllable)
        session.termId?.let { put("termId", it) }
        session.origin?.let { put("origin", it) }
        session.openIn?.let { put("openIn", it) }
        put("appChat", session.appChat)
        session.titleRevision?.let { put("titleRevision", it) }
        session.titleUpdatedAt?.let { put("titleUpdatedAt", it) }
        // Sidebar/list fields are written only when they were present in the decoded JSON
        // or hold a non-default value.
        if (session.shouldWriteSidebarProjectionField("pinned") || session.pinned) {
            put("pinned", session.pinned)
        }
        if (session.shouldWriteSidebarProjectionField("pinnedPosition") || session.pinnedPosition != null) {
            // An explicit null is written as JSON null, so the key stays present. On reload
            // decodeSession maps it back to null and records the field again in
            // sidebarProjectionFields.
            put("pinnedPosition", session.pinnedPosition ?: JSONObject.NULL)
        }
        if (session.shouldWriteSidebarProjectionField("projectId") || session.projectId != null) {
            put("projectId", session.projectId ?: JSONObject.NULL)
        }
        if (session.shouldWriteSidebarProjectionField("projectRoot") || session.projectRoot != null) {
            put("projectRoot", session.projectRoot ?: JSONObject.NULL)
        }
        if (session.shouldWriteSidebarProjectionField("projectPosition") || session.projectPosition != null) {
            put("projectPosition", session.projectPosition ?: JSONObject.NULL)
        }
        if (session.shouldWriteSidebarProjectionField("projectPinned") || session.projectPinned) {
            put("projectPinned", session.projectPinned)
        }
        if (session.shouldWriteSidebarProjectionField("recencyAt") || session.recencyAt != null) {
            put("recencyAt", session.recencyAt ?: JSONObject.NULL)
        }
        if (session.shouldWriteSidebarProjectionField("hasUnreadTurn") || session.hasUnreadTurn != null) {
            put("hasUnreadTurn", session.hasUnreadTurn ?: JSONObject.NULL)
        }
        if (session.shouldWriteSidebarProjectionField("activeFlags") || session.activeFlags != null) {
            put("activeFlags", session.activeFlags?.let { JSONArray(it) } ?: JSONObject.NULL)
        }
        if (session.shouldWriteSidebarProjectionField("gitBranch") || session.gitBranch != null) {
            put("gitBranch", session.gitBranch ?: JSONObject.NULL)
        }
        if (session.shouldWriteSidebarProjectionField("archived") || session.archived) {
            put("archived", session.archived)
        }
        session.summary?.let { put("summary", it) }
        session.lastAgentMessageAt?.let { put("lastAgentMessageAt", it) }
        session.source?.let { put("source", it) }
    }

    /**
     * A session with no tracked set counts as having no decoded sidebar fields.
     */
    private fun CCSession.shouldWriteSidebarProjectionField(field: String): Boolean =
        sidebarProjectionFields?.contains(field) == true

    private fun agentSessionWindowDiskKey(namespace: String, engine: String): String =
        "${agentSessionDiskKey(namespace, engine)}_window"

    private fun loadAgentSessionWindowFromDisk(namespace: String, engine: String): CodexSessionWindow? {
        // Only "codex" has a session window, so other engines get null even if a window key
        // exists.
        if (engine != "codex") return null
        return runCatching {
            val prefs = agentSessionPrefs
            val raw = prefs.getString(agentSessionWindowDiskKey(namespace, engine), null) ?: return@runCatching null
            CodexSessionWindow.decode(JSONObject(raw))
        }.getOrNull()
    }

    /**
     * For example, namespace "u1" and engine "codex" give "agent_sessions_u1_codex", with the
     * window stored under "agent_sessions_u1_codex_window".
     */
    private fun agentSessionDiskKey(namespace: String, engine: String): String {
        return "agent_sessions_${namespace}_$engine"
    }

    suspend fun getCCStatus(engine: String = "cc"): Boolean {
        return getCCStatusInfo(engine).bridgeOnline
    }
}
