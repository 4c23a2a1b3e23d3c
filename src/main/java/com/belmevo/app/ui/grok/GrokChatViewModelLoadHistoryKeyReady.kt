/*
 * Calls ensureSessionKey for a grok session only when the recovery policy, given the session's
 * draft status, requires it.
 */
package com.belmevo.app.ui.grok

internal suspend fun GrokChatViewModel.ensureHistoryKeyReady(sessionId: String) {
    if (GrokHistoryRecoveryPolicy.shouldEnsureSessionKey(sessionId, GrokNewSessionPolicy.isDraft(sessionId))) {
        e2eKeys.ensureSessionKey(api, "grok", sessionId)
    }
}
