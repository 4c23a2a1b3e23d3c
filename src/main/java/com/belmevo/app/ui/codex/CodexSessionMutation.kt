/*
 * Runs one sidebar action on a session through onMutate, then clears the in-progress session key
 * and flags a failed result.
 */
package com.belmevo.app.ui.codex

import androidx.compose.runtime.MutableState

import com.belmevo.app.data.model.CCSession
import com.belmevo.app.data.model.CodexSidebarAction

internal suspend fun runCodexSessionMutation(
    onMutate: suspend (CCSession, CodexSidebarAction) -> Result<CCSession>,
    session: CCSession,
    action: CodexSidebarAction,
    mutatingSessionKey: MutableState<String?>,
    mutationFailed: MutableState<Boolean>,
) {
    val res = onMutate(session, action)
    // Cleared whether the call succeeded or failed.
    mutatingSessionKey.value = null
    if (res.isFailure) mutationFailed.value = true
}
