/*
 * Sends a file_preview rpc, throwing unless scope matches controlScope.
 */
package com.belmevo.app.ui.kimi

import org.json.JSONObject

internal suspend fun KimiStore.previewSourceRpc(scope: String, payload: JSONObject): JSONObject {
    check(scope == controlScope)
    return rpc("file_preview", payload)
}
