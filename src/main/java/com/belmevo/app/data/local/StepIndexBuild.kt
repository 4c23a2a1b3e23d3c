/*
 * Forwards an index-build step for an engine and session to the transcript cache.
 */
package com.belmevo.app.data.local

private fun stepIndexBuild(engine: String, sessionId: String) {
    AgentTranscriptCache.stepIndexBuild(engine, sessionId)
}
