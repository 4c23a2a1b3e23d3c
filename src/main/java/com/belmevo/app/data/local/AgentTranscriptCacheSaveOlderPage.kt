package com.belmevo.app.data.local

import com.belmevo.app.data.model.CCTranscriptSlice

/**
 * Persist a single older history page by archiving it, without rewriting the window file.
 */
private fun AgentTranscriptCache.saveOlderPage(
  engine: String,
  sessionId: String,
  page: CCTranscriptSlice,
) {
  runCatching {
    val buckets = archivePage(engine, sessionId, page)
    // Other engines still archive the page but never record it in an index.
    if (engine in INDEXED_ENGINES) {
      // Record the archived page without a tail extent.
      recordIndex(engine, sessionId, buckets, null, page.total)
    }
  }
  sweep()
}
