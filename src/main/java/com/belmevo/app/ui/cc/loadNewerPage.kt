/*
 * Reads a session's transcript range from end to to out of the local cache, or returns null.
 */
package com.belmevo.app.ui.cc

import com.belmevo.app.data.local.AgentTranscriptCache
import com.belmevo.app.data.model.CCTranscriptSlice

internal fun loadNewerPage(
    session: String,
    end: Int,
    to: Int
): CCTranscriptSlice? = AgentTranscriptCache.loadRange(session, end, to)
