/*
 * Immutable value carrying a call id, a tool name and JSON parameters.
 */
package com.belmevo.app.websocket

import org.json.JSONObject

data class ToolCallEvent(
    val callId: String,
    val tool: String,
    val params: JSONObject
)
