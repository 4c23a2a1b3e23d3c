/*
 * Restores a session transcript from AgentTranscriptCache, preferring an open window and falling
 * back to a full load. The index is built if it is missing, whichever path is taken.
 */
package com.belmevo.app.ui.cc

import com.belmevo.app.data.model.CCEntry
import com.belmevo.app.data.model.CCTranscriptSlice

internal fun restoreTranscript(
    resumeSessionId: String,
    openCarry: kotlin.jvm.internal.Ref.BooleanRef,
    model: CCSessionViewModel,
): Pair<CCTranscriptSlice?, List<CCEntry>?> {
    val sliceOrNull = com.belmevo.app.data.local.AgentTranscriptCache.loadOpenWindow(resumeSessionId, 480)
    com.belmevo.app.data.local.AgentTranscriptCache.buildIndexIfMissing(resumeSessionId)
    // A window that starts past index 0 has earlier entries. hiddenBefore's answer, or false when
    // it is null, goes out through openCarry.
    if (sliceOrNull != null && sliceOrNull.startIndex > 0) {
        val hidden = com.belmevo.app.data.local.AgentTranscriptCache.hiddenBefore(
            resumeSessionId,
            sliceOrNull.startIndex,
        )
        openCarry.element = hidden ?: false
    }
    val base = sliceOrNull?.entries
        ?: com.belmevo.app.data.local.AgentTranscriptCache.load(model.engine, resumeSessionId)
    return sliceOrNull to base
}
