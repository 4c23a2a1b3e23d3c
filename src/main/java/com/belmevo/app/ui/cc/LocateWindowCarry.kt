/*
 * Asks the transcript cache what is hidden before the start index of a given slice within one
 * session.
 */
package com.belmevo.app.ui.cc

import com.belmevo.app.data.local.AgentTranscriptCache
import com.belmevo.app.data.model.CCTranscriptSlice

internal class LocateWindowCarry(private val session: String, private val around: CCTranscriptSlice) {
    fun run() = AgentTranscriptCache.hiddenBefore(session, around.startIndex)
}
