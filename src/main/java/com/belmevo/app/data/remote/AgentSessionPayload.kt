/*
 * Carries one result of listing agent sessions and whether the bridge was online; the session
 * window and include result default to null.
 */
package com.belmevo.app.data.remote

import com.belmevo.app.data.model.CCSession
import com.belmevo.app.data.model.CodexIncludeResult
import com.belmevo.app.data.model.CodexSessionWindow

data class AgentSessionPayload(
    val sessions: List<CCSession>,
    val bridgeOnline: Boolean,
    val sessionWindow: CodexSessionWindow? = null,
    val includeResult: CodexIncludeResult? = null,
)
