/*
 * Loads a transcript slice around an index from the shared cache using this view model's engine;
 * the result may be null.
 */
package com.belmevo.app.ui.codex

import com.belmevo.app.data.local.AgentTranscriptCache
import com.belmevo.app.data.model.CCTranscriptSlice

internal fun CodexSessionViewModel.aroundWindow(
    session: String,
    index: Int,
): CCTranscriptSlice? =
    AgentTranscriptCache.loadAround(
        session,
        index,
        120,
        engine,
    )
