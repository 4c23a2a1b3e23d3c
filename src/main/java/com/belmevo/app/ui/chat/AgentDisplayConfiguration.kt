/*
 * Holds the agent picker layout, checks it strictly when decoding from JSON, and writes it back
 * under the same keys with toJson. decode throws on bad input, while ordered merges the configured
 * order with the IDs actually known at display time.
 */
package com.belmevo.app.ui.chat

import org.json.JSONArray
import org.json.JSONObject

/**
 * Layout for agent choice display.
 */
data class AgentDisplayConfiguration(
    val order: List<String> = listOf("claude", "codex", "cursor", "grok"),
    val hidden: List<String> = emptyList(),
    val displayMode: String = "icons",
    val sortMode: String = "custom",
    val showUsage: Boolean = true,
) {
    companion object {
        fun decode(value: JSONObject): AgentDisplayConfiguration {
            fun ids(key: String): List<String> {
                val values = value.getJSONArray(key)
                require(values.length() <= 64)
                return (0 until values.length()).map(values::getString).also {
                    // Each list must have unique IDs, each a lowercase letter followed by up to 63
                    // lowercase letters, digits, underscores or hyphens.
                    require(it.distinct().size == it.size && it.all { id -> Regex("[a-z][a-z0-9_-]{0,63}").matches(id) })
                }
            }
            val order = ids("order"); val hidden = ids("hidden")
            val display = value.getString("displayMode"); val sort = value.getString("sortMode")
            // showUsage is type-checked because getBoolean would also accept the string "true".
            require(hidden.all(order::contains) && display in listOf("icons", "labels") &&
                sort in listOf("custom", "remaining") && value.get("showUsage") is Boolean)
            return AgentDisplayConfiguration(order, hidden, display, sort, value.getBoolean("showUsage"))
        }
    }

    /** Known IDs in configured order, unlisted ones appended; sorted by remaining usage when sortMode is "remaining". */
    fun ordered(known: List<String>, remaining: Map<String, Int?> = emptyMap()): List<String> {
        // With order [claude, grok] and known [grok, x], this gives [grok, x].
        val base = order.filter { it in known } + known.filter { it !in order }
        // A missing or null count sorts as -1, and the stable sort keeps ties in base order.
        return if (sortMode == "remaining") base.sortedByDescending { remaining[it] ?: -1 } else base
    }

    fun toJson(): JSONObject = JSONObject()
        .put("order", JSONArray(order)).put("hidden", JSONArray(hidden))
        .put("displayMode", displayMode).put("sortMode", sortMode).put("showUsage", showUsage)
}
