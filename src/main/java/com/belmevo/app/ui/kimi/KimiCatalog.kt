/*
 * Walks a cursor-paginated session listing through the caller's fetch function and merges every
 * page into one list, keeping each sessionId once. isCurrent is checked before and after each
 * fetch, so a stale walk stops with CancellationException, and onPage sees each raw page before
 * parsing.
 */
package com.belmevo.app.ui.kimi

import java.util.concurrent.CancellationException
import org.json.JSONObject

object KimiCatalog {
    suspend fun collect(
        maxPages: Int = 64,
        maxSessions: Int = 10_000,
        isCurrent: () -> Boolean,
        onPage: (JSONObject) -> Unit = {},
        fetch: suspend (cursor: String?) -> JSONObject,
    ): List<JSONObject> {
        val result = mutableListOf<JSONObject>()
        val cursors = mutableSetOf<String>()
        val identities = mutableSetOf<String>()
        var cursor: String? = null
        var pages = 0
        while (true) {
            // pages counts cursors followed, so with maxPages 64 at most 64 fetches run and the
            // 65th attempt fails here.
            check(pages < maxPages) { "kimi_catalog_limit_exceeded" }
            if (!isCurrent()) throw CancellationException()
            val page = fetch(cursor)
            if (!isCurrent()) throw CancellationException()
            onPage(page)
            val sessions = page.optJSONArray("sessions") ?: throw IllegalStateException("kimi_catalog_invalid_page")
            for (index in 0 until sessions.length()) {
                val session = sessions.getJSONObject(index)
                val identity = session.opt("sessionId") as? String ?: throw IllegalStateException("kimi_catalog_invalid_session")
                check(identity.isNotEmpty())
                // The first copy of a sessionId wins, and later duplicates do not count toward
                // maxSessions.
                if (identities.add(identity)) result += session
                check(result.size <= maxSessions) { "kimi_catalog_limit_exceeded" }
            }
            // A missing, null or empty cursor ends the walk normally.
            if (!page.has("nextCursor") || page.isNull("nextCursor")) return result
            val next = page.get("nextCursor") as? String ?: throw IllegalStateException("kimi_catalog_invalid_cursor")
            if (next.isEmpty()) return result
            // A repeated cursor would loop forever, so it fails instead.
            check(cursors.add(next)) { "kimi_catalog_repeated_cursor" }
            cursor = next
            pages += 1
        }
    }
}
