/*
 * Looks up the cached questions that come before a start index in a session, using the constant 8.
 */
package com.belmevo.app.ui.cc

import com.belmevo.app.data.local.AgentTranscriptCache

internal class QuestionBeforeWindowLookup(private val session: String, private val start: Int) {
    fun run() = AgentTranscriptCache.questionsBefore(session, start, 8)
}
