package com.belmevo.app.data.local

/**
 * Build the index in the background for a cached transcript that has none yet, unless a build
 * for the same key is already running.
 */
private fun AgentTranscriptCache.buildIndexIfMissing(engine: String, sessionId: String) {
  // Checked before any disk reads, so a build already in flight for this key is never started
  // twice.
  if (indexBuilds.containsKey(indexKey(engine, sessionId))) return
  if (currentIndex(engine, sessionId) != null) return
  val hasData =
    loadTailWindow(engine, sessionId) != null || archivedBuckets(engine, sessionId).isNotEmpty()
  if (!hasData) return
  startIndexBuild(engine, sessionId)
}
