/*
 * Turns a JSON object with "found" and "missing" arrays into two sets of normalized ids. decode
 * returns null when the input is not a JSONObject or either key is absent or not an array.
 * Non-string and blank entries are dropped.
 */
package com.belmevo.app.data.model

import org.json.JSONArray
import org.json.JSONObject

data class CodexIncludeResult(
    val found: Set<String>,
    val missing: Set<String>,
) {
    companion object {
        fun decode(raw: Any?): CodexIncludeResult? {
            val obj = raw as? JSONObject ?: return null
            val found = obj.opt("found") as? JSONArray ?: return null
            val missing = obj.opt("missing") as? JSONArray ?: return null
            // Duplicates collapse after normalizing, e.g. "Ab" and " ab" both become "ab" and
            // yield one id.
            return CodexIncludeResult(ids(found), ids(missing))
        }

        // Trimmed, lowercased, non-empty string entries of the array.
        private fun ids(array: JSONArray): Set<String> =
            (0 until array.length()).mapNotNull {
                (array.opt(it) as? String)?.trim()?.lowercase()?.takeIf(String::isNotEmpty)
            }.toSet()
    }
}
