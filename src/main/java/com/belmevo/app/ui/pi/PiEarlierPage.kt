/*
 * Turns a server response into one page of older messages, or returns null when the response
 * cannot be used. It accepts two shapes. One is a plain messages array with an optional next
 * cursor. The other is a complete native session file, where the ancestor chain of the cursor
 * entry is followed back to the root.
 */
package com.belmevo.app.ui.pi

import org.json.JSONObject

data class PiEarlierPage(
    val messages: List<JSONObject>,
    val nextBefore: String?
) {
    companion object {
        fun parse(page: JSONObject, cursor: String, sessionId: String): PiEarlierPage? {
            page.optJSONArray("messages")?.let { messages ->
                if (!page.has("nextBefore")) return PiEarlierPage(messages.objects(), null)
                val next = page.opt("nextBefore") as? String
                // A blank cursor, or one equal to the cursor just used, is rejected, so paging
                // cannot repeat the same request forever.
                return if (next.isNullOrEmpty() || next == cursor) null else PiEarlierPage(messages.objects(), next)
            }
            if (
                page.optString("source") != "native_file" ||
                page.optString("sessionId") != sessionId ||
                page.opt("version") != 3 ||
                page.opt("historyComplete") != true ||
                page.opt("hasMore") != false
            ) return null
            val entries = (page.optJSONArray("entries") ?: return null).objects()
            // Strip the numeric suffix to get the native entry id of the cursor.
            var current = cursor.replace(Regex(":\\d+$"), "")
            var matched = false
            val reversed = mutableListOf<JSONObject>()
            // The entries are read once from the end, so the chain is followed only if each parent
            // comes before its child in the array. If the order breaks, the loop ends without
            // reaching the root and the result is null.
            for (entry in entries.asReversed()) {
                if (entry.opt("id") != current) continue
                // The cursor's own entry is skipped; only its ancestors are collected.
                if (matched && entry.optString("type") == "message") {
                    val message = entry.optJSONObject("message") ?: return null
                    // Each collected message is copied and tagged with its entry id, so later
                    // context merging can match it.
                    reversed.add(JSONObject(message.toString()).put("entryId", current))
                }
                // Only an explicit null parentId marks the root. The list is then reversed to give
                // oldest first, and there are no more pages.
                if (entry.has("parentId") && entry.isNull("parentId")) {
                    return PiEarlierPage(reversed.asReversed().toList(), null)
                }
                // A missing or blank parent link anywhere else makes the whole page invalid.
                current = (entry.opt("parentId") as? String)
                    ?.takeIf(String::isNotEmpty)
                    ?: return null
                matched = true
            }
            return null
        }
    }
}
