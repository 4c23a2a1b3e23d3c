package com.belmevo.app.data.remote

import org.json.JSONObject

/** Returns a non-blank string for key, or null if missing, not a string, or blank. */
internal fun JSONObject.grokOptionalString(name: String): String? {
    // Numbers, booleans and JSON null are not strings, so they yield null.
    val v = opt(name) as? String ?: return null
    return v.takeIf { it.isNotBlank() }
}

@JvmName("grokOptionalStringOf")
internal fun grokOptionalString(o: JSONObject, name: String): String? = o.grokOptionalString(name)
