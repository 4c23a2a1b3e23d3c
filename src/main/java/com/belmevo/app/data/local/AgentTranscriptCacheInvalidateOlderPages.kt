package com.belmevo.app.data.local

/**
 * Wipe every cached trace of a session: transcript, window, index and the older-page files
 * whose names start with [prefix].
 */
private fun AgentTranscriptCache.invalidateOlderPages(
  engine: String,
  sessionId: String,
  prefix: String,
) {
  // Only codex keeps a cw file.
  if (engine == "codex") cacheFile(engine, sessionId, "cw")?.delete()
  transcriptFile(engine, sessionId)?.delete()
  windowFile(engine, sessionId)?.delete()
  if (engine in INDEXED_ENGINES) dropIndex(engine, sessionId)
  // Each delete is guarded, so one failing file does not stop the rest.
  engineDir(engine)?.listFiles()
    ?.filter { it.name.startsWith(prefix) }
    ?.forEach { runCatching { it.delete() } }
}
