/*
 * Fetches up to 240 cached transcript entries before start for one session, using the view model's
 * engine.
 */
package com.belmevo.app.ui.codex

import com.belmevo.app.data.local.AgentTranscriptCache
import com.belmevo.app.data.model.CCTranscriptSlice

internal fun CodexSessionViewModel.loadOlderPage(session: String, start: Int): CCTranscriptSlice? =
  AgentTranscriptCache.loadEarlier(
    engine = engine,
    sessionId = session,
    before = start,
    limit = 240,
  )
