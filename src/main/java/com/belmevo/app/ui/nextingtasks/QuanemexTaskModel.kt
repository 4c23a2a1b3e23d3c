package com.belmevo.app.ui.nextingtasks

import org.json.JSONObject

// Null when the key is missing, JSON null, or not a string.
internal fun JSONObject.optStringOrNull(key: String): String? =
    if (isNull(key)) null else (opt(key) as? String)
