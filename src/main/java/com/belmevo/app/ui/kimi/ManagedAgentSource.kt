/*
 * Names the account, device, session, owner and engine of one managed agent stream, and decides
 * which incoming events belong to it.
 */
package com.belmevo.app.ui.kimi

import org.json.JSONObject

data class ManagedAgentSource(
    val account: String,
    val device: String,
    val session: String,
    val owner: String,
    val engine: ManagedAgentEngine
) {
    /**
     * A blank account, session or owner rejects every event. An event without sourceDeviceId
     * passes the device check.
     */
    fun accepts(event: JSONObject) =
        account.isNotBlank() && session.isNotBlank() && owner.isNotBlank() &&
            event.optString("sessionId") == session &&
            event.optString("ownerEpoch") == owner &&
            (!event.has("sourceDeviceId") || event.optString("sourceDeviceId") == device)
}
