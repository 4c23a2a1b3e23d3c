/*
 * Calls the "new" RPC when there is no session, otherwise "load".
 */
package com.belmevo.app.ui.kimi

import org.json.JSONObject

internal suspend fun KimiStore.openResult(session: JSONObject?, params: JSONObject): JSONObject =
    rpc(if (session == null) "new" else "load", params, true)
