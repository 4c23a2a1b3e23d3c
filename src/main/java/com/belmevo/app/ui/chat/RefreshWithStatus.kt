/*
 * Runs a refresh, shows Success or Failure in refreshStatus for one second, then sets it back to
 * null.
 */
package com.belmevo.app.ui.chat

import androidx.compose.runtime.MutableState
import com.belmevo.app.ui.session.SessionListRefreshStatus
import kotlinx.coroutines.delay

internal suspend fun refreshWithStatus(
    onRefresh: suspend () -> Boolean,
    refreshStatus: MutableState<SessionListRefreshStatus?>,
) {
    val ok = onRefresh()
    refreshStatus.value = if (ok) SessionListRefreshStatus.Success else SessionListRefreshStatus.Failure
    delay(1000)
    refreshStatus.value = null
}
