/*
 * Issues a send rpc carrying the operation id and blocks, and returns the JSON reply.
 */
package com.belmevo.app.ui.kimi

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun KimiStore.sendResultEntry(
    id: String,
    blocks: JSONArray,
): JSONObject =
    rpc("send", JSONObject().put("operationId", id).put("blocks", blocks))
