/*
 * Holds an optional page count and ids to include; body() turns them into JSON, and covers() tells
 * whether this request already asks for at least everything another one asks for.
 */
package com.belmevo.app.data.model

import org.json.JSONArray
import org.json.JSONObject

data class CodexSessionWindowRequest(
    val pages: Int? = null,
    val includeIds: List<String> = emptyList(),
) {
    val isEmpty: Boolean
        get() = pages == null && includeIds.isEmpty()

    fun body(): JSONObject? {
        if (isEmpty) return null
        return JSONObject().also { body ->
            pages?.let { body.put("pages", it) }
            if (includeIds.isNotEmpty()) body.put("includeIds", JSONArray(includeIds))
        }
    }

    fun covers(other: CodexSessionWindowRequest?): Boolean {
        if (other == null || other.isEmpty) return true
        val requestedPages = other.pages
        // A larger page count covers a smaller one: pages 3 covers 2, but null pages covers no
        // requested count.
        if (requestedPages != null && (pages == null || pages < requestedPages)) return false
        return includeIds.containsAll(other.includeIds)
    }
}
