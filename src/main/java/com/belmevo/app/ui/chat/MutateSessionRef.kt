/*
 * Private suspending wrapper that passes a session and a sidebar action straight to mutateSession
 * and returns that call's Result unchanged.
 */
package com.belmevo.app.ui.chat

import com.belmevo.app.data.model.CCSession
import com.belmevo.app.data.model.CodexSidebarAction
import com.belmevo.app.ui.codex.CodexConnectionViewModel
import kotlin.Result

private suspend fun CodexConnectionViewModel.mutateChatSession(
    session: CCSession,
    action: CodexSidebarAction
): Result<CCSession> = mutateSession(session, action)
