/*
 * Value pairing a tool and a status with optional JSON params and result.
 */
package com.belmevo.app.websocket

import org.json.JSONObject

data class ToolEventInfo(
    val tool: String,
    val status: String,
    val params: JSONObject?,
    val result: String?
)
