/*
 * Asks the transcript cache whether the session has hidden entries before from, and may return
 * null.
 */
package com.belmevo.app.ui.cc

import com.belmevo.app.data.local.AgentTranscriptCache

internal fun hasHiddenBefore(
    session: String,
    from: Int
): Boolean? = AgentTranscriptCache.hiddenBefore(session, from)
