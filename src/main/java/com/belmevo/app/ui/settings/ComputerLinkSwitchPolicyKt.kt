/*
 * Typed JSONObject readers returning null when a key is missing, JSON null, or of another type.
 */
@file:JvmName("ComputerLinkSwitchPolicyKt")

package com.belmevo.app.ui.settings

import org.json.JSONObject

internal fun JSONObject.text(key: String): String? = if (has(key) && !isNull(key)) opt(key) as? String else null

internal fun JSONObject.bool(key: String): Boolean? = if (has(key) && !isNull(key)) opt(key) as? Boolean else null

/**
 * Any Number is cut by toInt, so 3.9 reads as 3.
 */
internal fun JSONObject.int(key: String): Int? = if (has(key) && !isNull(key)) (opt(key) as? Number)?.toInt() else null
