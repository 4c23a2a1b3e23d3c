package com.belmevo.app.ui.chat

import org.json.JSONObject

/** A preview's currency check and its suspending JSON read. */
class ManagedAgentPreviewSource(
    val isCurrent: () -> Boolean,
    val read: suspend (JSONObject) -> JSONObject,
)
