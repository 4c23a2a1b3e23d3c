/*
 * Reads JSON keys in a null-tolerant way, treating a missing key or JSON null as absent.
 */
@file:JvmName("CursorConnectionPhaseKt")

package com.belmevo.app.ui.cursor

import org.json.JSONObject

/**
 * Blank strings are returned as null too.
 */
internal fun JSONObject.nullableString(key: String): String? =
    if (has(key) && !isNull(key)) optString(key).ifBlank { null } else null

internal fun JSONObject.nullableBoolean(key: String): Boolean? =
    if (has(key) && !isNull(key)) optBoolean(key) else null
