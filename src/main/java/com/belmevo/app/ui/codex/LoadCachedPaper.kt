/*
 * Loads a cached transcript window for a session, then makes sure its index exists, and returns
 * the window, which may be null.
 */
package com.belmevo.app.ui.codex

import com.belmevo.app.data.local.AgentTranscriptCache
import com.belmevo.app.data.model.CCTranscriptSlice

internal fun CodexSessionViewModel.loadCachedPaper(resumeSessionId: String): CCTranscriptSlice? {
    // The window is read before the index is built, so its result does not depend on the index
    // step.
    val frontier = AgentTranscriptCache.loadOpenWindow(resumeSessionId, 480, engine)
    AgentTranscriptCache.buildIndexIfMissing(resumeSessionId, engine)
    return frontier
}
