/*
 * Reads cached transcript entries from end to to for one session, using this view model's engine.
 */
package com.belmevo.app.ui.codex

import com.belmevo.app.data.local.AgentTranscriptCache
import com.belmevo.app.data.model.CCTranscriptSlice

internal fun CodexSessionViewModel.loadNewerPage(
  session: String,
  end: Int,
  to: Int,
): CCTranscriptSlice? =
  AgentTranscriptCache.loadRange(
    sessionId = session,
    from = end,
    to = to,
    engine = engine,
  )
