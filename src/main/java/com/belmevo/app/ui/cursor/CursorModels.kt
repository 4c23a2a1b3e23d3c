/*
 * Reads org.json values leniently: a null array becomes an empty list, and a missing or JSON-null
 * key becomes Kotlin null.
 */
package com.belmevo.app.ui.cursor

import org.json.JSONArray
import org.json.JSONObject

fun JSONArray?.toStrings(): List<String> {
    if (this == null) return emptyList()
    // Blank strings are dropped, so ["a", "", " "] yields ["a"].
    return (0 until length()).mapNotNull { index -> optString(index).takeIf { it.isNotBlank() } }
}

fun JSONObject.sessionArray(): JSONArray =
    optJSONArray("sessions") ?: optJSONArray("items") ?: JSONArray()

internal fun JSONObject.optionalBoolean(key: String): Boolean? =
    if (has(key) && !isNull(key)) optBoolean(key) else null

internal fun JSONObject.optionalInt(key: String): Int? =
    if (has(key) && !isNull(key)) optInt(key) else null
