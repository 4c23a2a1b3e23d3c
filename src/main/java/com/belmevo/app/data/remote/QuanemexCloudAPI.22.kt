package com.belmevo.app.data.remote

import com.belmevo.app.data.crypto.E2EProtectedFrame
import com.belmevo.app.data.model.CCBridgeRow
import com.belmevo.app.data.model.CCBridgeUpdateStatus
import javax.inject.Singleton
import org.json.JSONObject

/**
 * Calls that manage coding-bridge and Codex session requests, and how their
 * replies are decoded.
 */
@Singleton
class QuanemexCloudAPI {

    /**
     * A reply without `removed` counts as not removed.
     */
    suspend fun removeCCBridge(engine: String = "cc"): Boolean =
        delete("/api/v1/$engine/bridge").optBoolean("removed", false)

    /// Switches the active bridge to `toBridgeId` and returns the new active
    /// row, or null when the reply carries none.
    suspend fun switchCCBridge(toBridgeId: String, engine: String = "cc"): CCBridgeRow? {
        val r = post("/api/v1/$engine/bridge/switch", JSONObject().put("toBridgeId", toBridgeId))
        return r.optJSONObject("active")?.let { decodeBridgeRow(it) }
    }

    suspend fun rejectCCBridge(bridgeId: String, engine: String = "cc") {
        post("/api/v1/$engine/bridge/reject", JSONObject().put("bridgeId", bridgeId))
    }

    /**
     * A row without a status decodes as "active", and a missing bridgeId becomes an empty string.
     */
    private fun decodeBridgeRow(r: JSONObject): CCBridgeRow =
        CCBridgeRow(
            r.optString("bridgeId", ""),
            ccStr(r, "machineName"),
            ccStr(r, "version"),
            r.optString("status", "active"),
            ccStr(r, "boundAt"),
            ccStr(r, "lastSeenAt"),
            r.optBoolean("online", false),
        )

    /**
     * `at` is null when the key is absent, so a missing timestamp is not read as zero.
     */
    private fun decodeBridgeUpdateStatus(r: JSONObject): CCBridgeUpdateStatus =
        CCBridgeUpdateStatus(
            r.optString("state", ""),
            r.optString("currentVersion", ""),
            ccStr(r, "latestVersion"),
            ccStr(r, "installedVersion"),
            r.optBoolean("relaunch", false),
            ccStr(r, "error"),
            if (r.has("at")) r.optLong("at") else null,
        )

    // --- CC Pairing API ---
    suspend fun ccPair(engine: String = "cc"): String {
        val r = post("/api/v1/$engine/pair")
        // An empty string means the reply carried no command.
        return r.optString("command", "")
    }

    // --- Codex Session Queue ---
    // Queue mutations are sealed end to end before they are posted.

    suspend fun codexQueueEdit(sessionId: String, itemId: String, content: String) {
        val frame = JSONObject()
            .put("type", "codex_queue_edit")
            .put("sessionId", sessionId)
            .put("itemId", itemId)
            .put("content", content)
        // Only `content` is named in the protection map, encoded as text, with sessionId and the
        // "codex" engine passed alongside.
        val sealed = e2eSealFrame(
            frame,
            mapOf("content" to E2EProtectedFrame.Encoding.TEXT),
            sessionId,
            "codex",
        )
        val body = e2eHttpBody(sealed)
        post("/api/v1/codex/queue/edit", body)
    }

    suspend fun codexQueueDelete(sessionId: String, itemId: String) {
        val frame = JSONObject()
            .put("type", "codex_queue_delete")
            .put("sessionId", sessionId)
            .put("itemId", itemId)
            .put("intent", "codex_queue_delete")
        // `intent` repeats the type and is the only field named for protection, since a delete
        // carries no content.
        val sealed = e2eSealFrame(
            frame,
            mapOf("intent" to E2EProtectedFrame.Encoding.TEXT),
            sessionId,
            "codex",
        )
        val body = e2eHttpBody(sealed)
        post("/api/v1/codex/queue/delete", body)
    }

    /// Codex session settings. `selection == null` is a read; a present
    /// `selection` is an update guarded by `revision`. The request goes
    /// through the protected receipt under the `codex_settings` prefix.
    suspend fun codexSessionSettings(
        sessionId: String,
        selection: JSONObject? = null,
        revision: String? = null,
    ): JSONObject {
        val intent = JSONObject()
        if (selection != null) {
            intent.put("selection", selection)
            // org.json drops a key whose value is null, so an update with a null revision is sent
            // without expectedRevision.
            intent.put("expectedRevision", revision)
        }
        // The action follows only from selection; a revision given without a selection is ignored
        // and the call stays a read.
        val action = if (selection == null) "read" else "update"
        val r = codexProtectedReceipt(
            path = "/api/v1/codex/session-settings",
            prefix = "codex_settings",
            sessionId = sessionId,
            action = action,
            intent = intent,
        )
        return JSONObject(r)
    }

}
