/*
 * Posts a sealed request for one codex session action and returns the result string from the
 * matching reply. A fresh requestId links the request to its reply, and the intent travels as
 * sealed text. A reply with a protected frame is opened; a plain reply is accepted only while
 * protection is off.
 */
package com.belmevo.app.data.remote

import com.belmevo.app.data.crypto.E2EProtectedFrame
import org.json.JSONObject
import java.util.UUID

internal suspend fun QuanemexCloudAPI.codexProtectedReceiptBody(
    prefix: String,
    sessionId: String,
    action: String,
    intent: JSONObject,
    path: String,
): String {
    val requestId = UUID.randomUUID().toString()
    val body = JSONObject()
        .put("type", "${prefix}_request")
        .put("requestId", requestId)
        .put("sessionId", sessionId)
        .put("action", action)
        .put("intent", intent.toString())
    val sealed = e2eSealFrame(body, mapOf("intent" to E2EProtectedFrame.Encoding.TEXT), sessionId, "codex")
    val response = post(path, e2eHttpBody(sealed))
    val inbound = response.optJSONObject("protectedFrame")
    val opened = when {
        inbound != null -> E2EProtectedFrame.openInbound(
            inbound,
            "codex",
            e2eKeyStore,
            prefs.e2eEnabledState.value,
        )
        prefs.e2eEnabledState.value -> throw IllegalStateException("Check failed.")
        else -> response
    }
    // With prefix "review", the reply must have type "review_result" and echo the same session,
    // requestId and action, or the call fails.
    if (
        opened.optString("type") != "${prefix}_result" ||
        opened.optString("sessionId") != sessionId ||
        opened.optString("requestId") != requestId ||
        opened.optString("action") != action
    ) {
        throw IllegalStateException("Check failed.")
    }
    // getString throws if the reply has no result field.
    return opened.getString("result")
}
