package com.belmevo.app.data.local

import com.belmevo.app.data.model.CCTranscriptSlice
import java.io.File

/**
 * Persist a Codex warm window. The pages in [changed] are archived into the index (without a
 * changed set, the previous window and the whole page are archived). The file is never rewritten
 * backwards: when the window on disk already reaches further, it is kept.
 *
 * A pull that caught nothing new - same total, same tail rows - keeps the file and only bumps
 * its mtime.
 */
private fun AgentTranscriptCache.saveCodexWindow(
  sessionId: String,
  changed: List<CCTranscriptSlice>?,
  page: CCTranscriptSlice,
  file: File,
) {
  runCatching {
    val engine = "codex"
    val prev = loadCodexWindow(sessionId)
    val buckets = HashMap<Int, CCArchiveIndex.BucketScan>()
    // Extent of the hot window currently on disk.
    var keepTail = prev?.let { listOf(it.startIndex, it.startIndex + it.entries.size) }
    if (changed == null) {
      prev?.let { buckets.putAll(archivePage(engine, sessionId, it)) }
      buckets.putAll(archivePage(engine, sessionId, page))
    } else {
      changed.forEach { buckets.putAll(archivePage(engine, sessionId, it)) }
    }
    // Never replace a window on disk that reaches further than this page.
    if (prev == null || page.startIndex + page.entries.size >= prev.startIndex + prev.entries.size) {
      // Trimmed only after the reach check, which compares the untrimmed page with the window on
      // disk.
      val entries = page.entries.takeLast(240)
      val startIndex = page.startIndex + page.entries.size - entries.size
      // Unlike the Claude Code path, a different total forces a rewrite even when the tail rows
      // match.
      if (prev != null && prev.total == page.total && warmTailUnchanged(prev, startIndex, entries)) {
        file.setLastModified(System.currentTimeMillis())
      } else {
        // The window slid forward: archive the previous window's rows that fell off it.
        if (changed != null && prev != null && startIndex > prev.startIndex) {
          // A 240-row window at 500 replacing a 240-row window at 400 covers 500, so rows 400
          // through 499 are archived.
          val covered = minOf(startIndex, prev.startIndex + prev.entries.size)
          if (covered > prev.startIndex &&
            !indexCovers(engine, sessionId, prev.startIndex until covered)
          ) {
            buckets.putAll(
              archivePage(
                engine,
                sessionId,
                CCTranscriptSlice(
                  prev.entries.subList(0, covered - prev.startIndex), prev.startIndex, prev.total,
                ),
              )
            )
          }
        }
        writeTextAtomically(file, encodePage(CCTranscriptSlice(entries, startIndex, page.total)).toString())
        // Deleted only when the window was actually rewritten.
        transcriptFile(engine, sessionId)?.delete()
        windowFile(engine, sessionId)?.delete()
      }
      // Set on both branches, so an unchanged tail still records the new extent.
      keepTail = listOf(startIndex, startIndex + entries.size)
    }
    recordIndex(engine, sessionId, buckets, keepTail, page.total)
  }
  sweep()
}
