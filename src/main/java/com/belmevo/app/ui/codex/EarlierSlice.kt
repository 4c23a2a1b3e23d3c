/*
 * Loads a transcript slice before a position from the shared cache, passing this view model's
 * engine and a fixed 480.
 */
package com.belmevo.app.ui.codex

import com.belmevo.app.data.local.AgentTranscriptCache
import com.belmevo.app.data.model.CCTranscriptSlice

private fun CodexSessionViewModel.earlierSlice(
    target: String,
    before: Int,
): CCTranscriptSlice? =
    AgentTranscriptCache.loadEarlier(
        engine,
        target,
        before,
        480,
    )
