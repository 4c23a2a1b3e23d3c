/*
 * Sends the user's allow or deny decision for a control request. On success it clears the
 * not-delivered notice, and on failure it restores the pending question.
 */
package com.belmevo.app.ui.cc

import com.belmevo.app.data.model.CCFrame
import com.belmevo.app.util.L10n
import org.json.JSONObject

internal suspend fun CCSessionViewModel.answerPermissionRequest(
    allow: Boolean,
    request: CCFrame.ControlRequest
) {
    // Any exception, including one from parsing inputJson, goes to onFailure.
    runCatching {
        if (allow) api.ccAnswer(
            sessionId, request.controlRequestId, JSONObject(request.inputJson), emptyMap(), engine = engine
        ) else api.ccDeny(sessionId, request.controlRequestId, L10n.ccDenyLabel, engine = engine)
    }.onSuccess { clearNotice(L10n.ccNotDelivered) }
        .onFailure { restorePendingQuestion(request) }
}
