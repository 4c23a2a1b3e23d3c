/*
 * Runs a forced refresh of the cursor sessions and reports whether it succeeded. It first asks for
 * a refresh receipt and rejects it unless the source device id, the request id and the native
 * receipt all check out and every decoded session came from that device. On success it applies the
 * list, refreshes the inbox and clears errors. Any failure other than cancellation falls back to
 * the plain session list, which is applied only when it is non-empty.
 */
package com.belmevo.app.ui.cursor

import java.util.concurrent.CancellationException

internal suspend fun CursorConnectionViewModel.forceRefreshAndWaitTask(account: String): Boolean {
    return try {
        val responseObject = api.refreshCursorSessions()
        val refresh = requireNotNull(responseObject.optJSONObject("refresh")) { "cursor_refresh_unverified" }
        val sourceDeviceId = refresh.optString("sourceDeviceId")
        check(sourceDeviceId.isNotBlank()) { "cursor_refresh_unverified" }
        val requestId = refresh.optString("requestId")
        check(requestId.isNotBlank()) { "cursor_refresh_unverified" }
        val native = refresh.optString("native").takeIf { it.isNotBlank() }
        check(CursorSessionRefreshPolicy.receiptIsVerified(native)) { "cursor_refresh_unverified" }
        val sessions = decodeSessions(responseObject, true)
        check(sessions.all { it.sourceDeviceId == sourceDeviceId }) { "cursor_refresh_unverified" }
        // Drops the result if the signed-in user changed during the request, so another account's
        // list is never applied.
        if (api.currentUserIdForStorage() != account) return false
        applySessionList(sessions, CursorSidebarSyncPolicy.ListFetchReason.PULL_TO_REFRESH)
        refreshInbox()
        _firstLoadDone.value = true
        _error.value = null
        refreshOpenResumeIdentity()
        true
    } catch (cause: CancellationException) {
        // Cancellation is rethrown so that it is not handled as a failed refresh.
        throw cause
    } catch (cause: Exception) {
        // The verified refresh failed; fall back to the plain session list.
        val responseObject = api.getCursorSessions()
        val sessions = decodeSessions(responseObject, false)
        if (api.currentUserIdForStorage() != account) return false
        if (sessions.isNotEmpty()) {
            applySessionList(sessions, CursorSidebarSyncPolicy.ListFetchReason.PULL_TO_REFRESH)
            refreshInbox()
            _firstLoadDone.value = true
            _error.value = null
            refreshOpenResumeIdentity()
        } else if (api.currentUserIdForStorage() == account) {
            _error.value = cause.message
        }
        CursorSessionRefreshPolicy.forcedRefreshSucceeded(
            false,
            listOnScreen = sessions.isNotEmpty()
        )
    }
}
