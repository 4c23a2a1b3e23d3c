/*
 * Fetches the cached transcript slice around an index in one session, passing the constant 120.
 */
package com.belmevo.app.ui.cc

import com.belmevo.app.data.local.AgentTranscriptCache

internal class LocateWindowAround(private val session: String, private val index: Int) {
    fun run() = AgentTranscriptCache.loadAround(session, index, 120)
}
