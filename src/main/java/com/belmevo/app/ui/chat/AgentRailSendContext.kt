/*
 * Prepares the agentComputerTarget wire section for cloud sends and stores it per session.
 * wireForNewSend copies the caller's extra and adds an unselected version-1 target if none exists;
 * capture wraps a wire in a version-1 envelope naming account, session and mode; restore returns
 * the wire only when all three match and its target validates.
 */
package com.belmevo.app.ui.chat

import org.json.JSONException
import org.json.JSONObject

/** Normalizes the cloud agent-rail send section and captures/restores it per session. */
object AgentRailSendContext {
    @Throws(JSONException::class)
    fun wireForNewSend(mode: String?, extra: JSONObject?): JSONObject? {
        if (mode != "cloud") return null
        // Round-tripping through toString means later puts never change the caller's object.
        val normalized = if (extra != null) JSONObject(extra.toString()) else JSONObject()
        // An existing target, of any version, is left untouched.
        if (!normalized.has("agentComputerTarget")) {
            normalized.put(
                "agentComputerTarget",
                JSONObject().put("version", 1).put("state", "unselected"),
            )
        }
        return normalized
    }

    fun unselected(account: String?, session: String, mode: String): String? = capture(
        account,
        session,
        mode,
        JSONObject().put(
            "agentComputerTarget",
            JSONObject().put("version", 1).put("state", "unselected"),
        ),
    )

    fun capture(account: String?, session: String, mode: String, wire: JSONObject?): String? {
        // Null means nothing is stored; non-cloud modes and blank or missing accounts are never
        // captured.
        if (account.isNullOrBlank() || mode != "cloud" || wire == null) return null
        return JSONObject()
            .put("version", 1)
            .put("account", account)
            .put("session", session)
            .put("mode", mode)
            .put("wire", JSONObject(wire.toString()))
            .toString()
    }

    fun restore(raw: String?, account: String?, session: String, mode: String): JSONObject? {
        if (raw == null) return null
        if (account.isNullOrBlank() || mode != "cloud") return null
        return runCatching {
            val snapshot = JSONObject(raw)
            // optInt and optString fall back to 0 and the empty string, so missing fields fail the
            // match instead of throwing.
            if (snapshot.optInt("version") != 1 ||
                snapshot.optString("account") != account ||
                snapshot.optString("session") != session ||
                snapshot.optString("mode") != mode
            ) return@runCatching null
            // getJSONObject throws when the key is absent, and runCatching turns that into null.
            val wire = snapshot.getJSONObject("wire")
            val target = wire.getJSONObject("agentComputerTarget")
            when (target.optInt("version")) {
                2 -> {
                    if (target.optString("state") != "selected") return@runCatching null
                    val values = target.optJSONArray("deviceIds") ?: return@runCatching null
                    // Version 2 needs one to eight device ids.
                    if (values.length() !in 1..8) return@runCatching null
                    val ids = (0 until values.length()).map {
                        values.opt(it) as? String ?: return@runCatching null
                    }
                    // Each id must be non-blank, at most 200 characters, free of control
                    // characters and DEL, and unique.
                    if (ids.any { it.isBlank() || it.length > 200 || it.any { c -> c < ' ' || c == '\u007f' } } ||
                        ids.distinct().size != ids.size
                    ) return@runCatching null
                }
                1 -> {
                    if (target.optString("state") !in setOf("selected", "none", "unselected")) return@runCatching null
                    if (target.optString("state") == "selected" && target.optString("deviceId").isBlank()) return@runCatching null
                }
                else -> return@runCatching null
            }
            // Returns a detached copy of the validated wire.
            JSONObject(wire.toString())
        }.getOrNull()
    }
}
