package com.belmevo.app.ui.cursor

import org.json.JSONObject

/**
 * Prefers cursorStreamEpoch and falls back to e2eBridgeEpoch only when the first yields null.
 */
internal fun JSONObject.streamEpoch(): String? =
    stringOrNull("cursorStreamEpoch") ?: stringOrNull("e2eBridgeEpoch")
