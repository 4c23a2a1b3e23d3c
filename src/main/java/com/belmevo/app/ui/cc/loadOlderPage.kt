/*
 * Asks the transcript cache for an earlier slice of the session from start, passing the view
 * model's engine and a fixed 240.
 */
package com.belmevo.app.ui.cc

import com.belmevo.app.data.local.AgentTranscriptCache
import com.belmevo.app.data.model.CCTranscriptSlice

internal fun CCSessionViewModel.loadOlderPage(
    session: String,
    start: Int
): CCTranscriptSlice? = AgentTranscriptCache.loadEarlier(engine, session, start, 240)
