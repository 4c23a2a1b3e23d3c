/*
 * Polls the session list every five seconds until the scope is cancelled. Each pass reads the
 * newest refresh lambda from the state, so callers can swap it without restarting the loop, and
 * flags a failure.
 */
package com.belmevo.app.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.belmevo.app.ui.session.SessionListRefreshStatus

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun runChatSessionPickerRefreshLoop(
    scope: CoroutineScope,
    currentRefresh: State<suspend () -> Boolean>,
    refreshStatus: MutableState<SessionListRefreshStatus?>
) {
    while (scope.isActive) {
        val succeeded = currentRefresh.value()
        if (!succeeded) {
            refreshStatus.value = SessionListRefreshStatus.Failure
        } else if (refreshStatus.value == SessionListRefreshStatus.Failure) {
            // A success clears only a Failure status; any other status stays in place.
            refreshStatus.value = null
        }
        delay(5000L)
    }
}
