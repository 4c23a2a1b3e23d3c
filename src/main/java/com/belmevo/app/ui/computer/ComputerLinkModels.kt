/*
 * Null-tolerant readers for org.json values: absent, null or wrongly typed entries give null or an
 * empty list instead of throwing.
 */
package com.belmevo.app.ui.computer

import org.json.JSONArray
import org.json.JSONObject

fun JSONObject.num(key: String): Double? {
    if (!has(key) || isNull(key)) return null
    // Casts rather than coerces, so a string such as "3" yields null.
    return (opt(key) as? Number)?.toDouble()
}
fun JSONObject.str(key: String): String? {
    if (!has(key) || isNull(key)) return null
    return opt(key) as? String
}
fun JSONObject.int(key: String): Int? {
    return (opt(key) as? Number)?.toInt()
}

/** Non-object entries are skipped; a missing array yields an empty list. */
internal fun JSONArray?.objects(): List<JSONObject> {
    if (this == null) return emptyList()
    return (0 until length()).mapNotNull { optJSONObject(it) }
}
