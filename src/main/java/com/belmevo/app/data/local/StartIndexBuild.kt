/*
 * Starts an engine session's index build by handing it to the transcript cache's step call.
 */
package com.belmevo.app.data.local

private fun startIndexBuild(engine: String, sessionId: String) {
    AgentTranscriptCache.stepIndexBuild(engine, sessionId)
}
