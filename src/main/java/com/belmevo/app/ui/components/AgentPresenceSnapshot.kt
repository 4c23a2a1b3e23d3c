/*
 * Turns a presence JSON payload into an immutable snapshot whose per-engine maps are all keyed by
 * the entries of the bridges object. fromJson reads the top-level fields, then walks the bridges
 * keys once per map, so bridges, engineExpiresAt, dispatchReady and bound share one key set. Any
 * required field that is missing or has the wrong type throws JSONException, and no snapshot is
 * built.
 */
package com.belmevo.app.ui.components

import org.json.JSONObject

/** agent presence 快照。*/
data class AgentPresenceSnapshot(
    val schemaVersion: Int,
    val deviceId: String,
    val serverEpoch: String,
    /** 服务端下发的 revision。*/
    val revision: Long,
    /** engine → (online, connectionEpoch) */
    val bridges: Map<String, Pair<Boolean, String?>>,
    val observedAt: Long, // epoch ms
    val expiresAt: Long, // epoch ms
    /** engine → 该引擎的逐引擎过期时刻(ms),缺省取顶层 expiresAt。*/
    val engineExpiresAt: Map<String, Long> = emptyMap(),
    /** engine → capabilities 中 channelReady 为 true 且 send 未被明确置为 false。*/
    val dispatchReady: Map<String, Boolean> = emptyMap(),
    /** engine → 是否已绑定;缺失或为 null 时为 null。*/
    val bound: Map<String, Boolean?> = emptyMap(),
) {
    companion object {
        // 已知的四个引擎。
        val engines = setOf("claude", "codex", "cursor", "grok")

        fun fromJson(json: JSONObject): AgentPresenceSnapshot {
            val bridges = json.getJSONObject("bridges")
            return AgentPresenceSnapshot(
                schemaVersion = json.getInt("schemaVersion"),
                deviceId = json.getString("deviceId"),
                serverEpoch = json.getString("serverEpoch"),
                revision = json.getLong("revision"),
                bridges = bridges.keys().asSequence().associateWith { key ->
                    val entry = bridges.getJSONObject(key)
                    // isNull is true both for an absent key and for an explicit JSON null, so
                    // either case gives a null epoch.
                    val epoch = if (entry.isNull("connectionEpoch")) null else entry.getString("connectionEpoch")
                    // Every entry must have online; a single entry without it fails the whole
                    // parse.
                    entry.getBoolean("online") to epoch
                },
                observedAt = json.getLong("observedAt"),
                expiresAt = json.getLong("expiresAt"),
                engineExpiresAt = bridges.keys().asSequence().associateWith { key ->
                    bridges.getJSONObject(key).optLong("expiresAt", json.getLong("expiresAt"))
                },
                dispatchReady = bridges.keys().asSequence().associateWith { key ->
                    val caps = bridges.getJSONObject(key).optJSONObject("capabilities")
                    // Example: {channelReady:true} gives true, adding send:false gives false,
                    // send:null gives true, and an entry with no capabilities object gives false.
                    caps != null && caps.optBoolean("channelReady", false) &&
                        (!caps.has("send") || caps.isNull("send") || caps.optBoolean("send", false))
                },
                bound = bridges.keys().asSequence().associateWith { key ->
                    val entry = bridges.getJSONObject(key)
                    // Keeps unknown apart from false: an absent or null bound maps to null, not
                    // false.
                    if (entry.has("bound") && !entry.isNull("bound")) entry.getBoolean("bound") else null
                },
            )
        }
    }
}
