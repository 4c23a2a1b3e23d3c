/*
 * Private suspending wrapper that passes a session and its new name to renameSession and returns
 * that Result unchanged.
 */
package com.belmevo.app.ui.chat

import com.belmevo.app.data.model.CCSession
import com.belmevo.app.ui.codex.CodexConnectionViewModel
import kotlin.Result

private suspend fun CodexConnectionViewModel.renameChatSession(
    session: CCSession,
    name: String
): Result<CCSession> = renameSession(session, name)
