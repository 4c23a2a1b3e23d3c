/*
 * Converts tool call records to and from JSON array strings; decodeList caches each parsed list by
 * its raw string, so the same string returns the same List instance.
 */
package com.belmevo.app.data.model

import java.util.WeakHashMap
import org.json.JSONArray
import org.json.JSONObject

data class ToolCallInfo(
    val id: String,
    val tool: String,
    val status: String,
    val paramsJson: String? = null,
    val result: String? = null,
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("tool", tool)
        put("status", status)
        // Null fields are omitted, and fromJson reads a missing key back as null.
        if (paramsJson != null) put("paramsJson", paramsJson)
        if (result != null) put("result", result)
    }

    companion object {
        /** Memoizes decoded lists by their raw JSON string, so the same string
         *  hands back the SAME List instance. Weak keys let entries be
         *  collected once the string is no longer referenced. */
        private val decoded = WeakHashMap<String, List<ToolCallInfo>>()

        fun decodeList(json: String?): List<ToolCallInfo> {
            if (json.isNullOrBlank()) return emptyList()
            // Locking covers only the lookup and the store, so two threads may both parse one
            // string; the later store wins.
            synchronized(decoded) { decoded[json] }?.let { return it }
            val list = parseList(json)
            synchronized(decoded) { decoded[json] = list }
            return list
        }

        internal fun parseList(json: String): List<ToolCallInfo> = try {
            val arr = JSONArray(json)
            buildList {
                for (i in 0 until arr.length()) {
                    // Non-object entries are skipped, not fatal.
                    val e = arr.optJSONObject(i)?.let(::fromJson) ?: continue
                    add(e)
                }
            }
        } catch (_: Exception) {
            // Malformed input gives an empty list, which decodeList still caches.
            emptyList()
        }
        fun encodeList(calls: List<ToolCallInfo>): String? {
            // An empty list encodes to null, which decodeList maps back to an empty list.
            if (calls.isEmpty()) return null
            val arr = JSONArray()
            for (c in calls) arr.put(c.toJson())
            return arr.toString()
        }
        /**
         * A missing id or tool becomes an empty string, and a missing status becomes running.
         */
        fun fromJson(obj: JSONObject) = ToolCallInfo(
            id = obj.optString("id", ""),
            tool = obj.optString("tool", ""),
            status = obj.optString("status", "running"),
            paramsJson = if (obj.isNull("paramsJson")) null else obj.optString("paramsJson", null),
            result = if (obj.isNull("result")) null else obj.optString("result", null),
        )
    }
}
