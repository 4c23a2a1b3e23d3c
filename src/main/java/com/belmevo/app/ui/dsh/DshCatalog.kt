/*
 * Gathers session objects from a paged source, checking around each fetch that the caller is still
 * current and throwing CancellationException if not. Every session needs a non-blank string
 * sessionId and a string cwd, and a repeated id keeps its first copy.
 */
package com.belmevo.app.ui.dsh

import java.util.concurrent.CancellationException
import org.json.JSONObject

object DshCatalog {
  // Follows cursors page by page until an empty or missing cursor ends the walk.
  suspend fun collect(
    maxPages: Int = 64,
    maxSessions: Int = 10_000,
    isCurrent: () -> Boolean,
    fetch: suspend (cursor: String?) -> JSONObject,
  ): List<JSONObject> {
    val cursors = HashSet<String>()
    val identities = HashSet<String>()
    val sessions = ArrayList<JSONObject>()
    var cursor: String? = null
    repeat(maxPages) {
      if (!isCurrent()) throw CancellationException()
      val page = fetch(cursor)
      // Checked again after the fetch so that a page arriving for a stale caller is dropped, not
      // merged.
      if (!isCurrent()) throw CancellationException()
      val values = page.optJSONArray("sessions")
        ?: error("dsh_catalog_invalid_page")
      for (index in 0 until values.length()) {
        val session = values.getJSONObject(index)
        val identity = session.opt("sessionId") as? String
          ?: error("dsh_catalog_invalid_session")
        if (identity.isBlank() || session.opt("cwd") !is String) {
          error("dsh_catalog_invalid_session")
        }
        if (identities.add(identity)) sessions += session
        // The check runs after adding, so exactly maxSessions unique sessions pass and one more
        // fails.
        if (sessions.size > maxSessions) error("dsh_catalog_limit_exceeded")
      }
      val next = when {
        !page.has("nextCursor") || page.isNull("nextCursor") -> null
        else -> page.get("nextCursor") as? String
          ?: error("dsh_catalog_invalid_cursor")
      }
      if (next.isNullOrEmpty()) return sessions
      // A cursor seen before would make the walk loop, so it raises an error instead of being
      // fetched again.
      if (!cursors.add(next)) error("dsh_catalog_repeated_cursor")
      cursor = next
    }
    error("dsh_catalog_limit_exceeded")
  }
}
