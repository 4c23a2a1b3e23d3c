/*
 * Holds agent rows and online status, plus optional Codex sync state and per-engine session lists
 * for CC, Cursor and Grok, each defaulting to empty.
 */
package com.belmevo.app.ui.remote

import com.belmevo.app.data.model.CCSession
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.ui.codex.CodexSidebarSyncState
import com.belmevo.app.ui.cursor.CursorSession

data class RemoteAgentCatalog(
    val rows: List<RemoteAgentRow>,
    val online: Boolean,
    val codexSync: CodexSidebarSyncState? = null,
    val cc: List<CCSession> = emptyList(),
    val cursor: List<CursorSession> = emptyList(),
    val grok: List<QuanemexCloudAPI.GrokSession> = emptyList(),
)
