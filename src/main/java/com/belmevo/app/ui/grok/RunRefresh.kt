/*
 * Shows a refresh status sequence: Syncing while the refresh runs, then Success or Failure, then
 * null after one second.
 */
package com.belmevo.app.ui.grok

import android.os.SystemClock
import com.belmevo.app.ui.session.SessionListRefreshPolicy
import com.belmevo.app.ui.session.SessionListRefreshStatus
import kotlinx.coroutines.delay

internal suspend fun runRefresh(
    onRefresh: suspend () -> Boolean,
    setRefreshStatus: (SessionListRefreshStatus?) -> Unit,
) {
    // Elapsed realtime is unaffected by wall-clock changes, so the measured duration stays
    // correct.
    val syncingStartedAt = SystemClock.elapsedRealtime()
    setRefreshStatus(SessionListRefreshStatus.Syncing)
    val succeeded = onRefresh()
    // Keeps Syncing on screen for whatever time the policy says still remains, given how long the
    // refresh took.
    delay(
        SessionListRefreshPolicy.remainingSyncingMs(
            SystemClock.elapsedRealtime() - syncingStartedAt,
        ),
    )
    setRefreshStatus(
        if (succeeded) SessionListRefreshStatus.Success else SessionListRefreshStatus.Failure,
    )
    // The result stays visible for one second before the status is cleared.
    delay(1000L)
    setRefreshStatus(null)
}
