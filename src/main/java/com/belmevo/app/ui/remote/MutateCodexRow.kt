/*
 * Sends a Codex sidebar action for a session to the cloud API and returns the session it gives
 * back.
 */
package com.belmevo.app.ui.remote

import com.belmevo.app.data.model.CCSession
import com.belmevo.app.data.model.CodexSidebarAction
import com.belmevo.app.data.remote.QuanemexCloudAPI

internal suspend fun mutateCodexRow(
    api: QuanemexCloudAPI,
    session: CCSession,
    action: CodexSidebarAction
): CCSession = api.mutateCodexSession(session, action)
