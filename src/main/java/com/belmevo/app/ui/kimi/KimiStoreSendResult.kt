/*
 * Issues the "send" RPC carrying the operation id and the JSON blocks.
 */
package com.belmevo.app.ui.kimi

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun KimiStore.sendResult(operation: String, blocks: JSONArray) = rpc("send", JSONObject().put("operationId", operation).put("blocks", blocks))
