package com.belmevo.app.data.remote

import org.json.JSONObject

/**
 * The narrow set of responses that mean this device session itself is finished.
 */
object SessionEndPolicy {
    private val refreshGone = setOf(
        "refresh_token_not_found",
        "session_not_found",
        "session_expired",
        "invalid_grant",
    )

    fun isRefreshSignOut(error: Throwable): Boolean =
        (error as? AuthHttpException)?.let {
            // Both must hold; any other status, code or error type returns false.
            it.status in 400..403 && it.errorCode in refreshGone
        } ?: false

    /**
     * A body that is not valid JSON gives false instead of throwing.
     */
    fun isCloudSignOut(status: Int, body: String): Boolean =
        status == 401 && runCatching { JSONObject(body).optString("error") }.getOrNull() == "device_session_stale"
}
