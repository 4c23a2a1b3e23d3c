package com.belmevo.app.data.local

import com.belmevo.app.data.model.CCTranscriptSlice
import java.io.File

/**
 * Persist a Claude Code warm window. The newest 240 rows of [page] become the hot window, the
 * pages in [changed] are archived into the index, and rows falling off the previous window are
 * archived unless the index already covers them.
 *
 * An unchanged tail is left untouched - only the recency mtime is bumped.
 */
private fun AgentTranscriptCache.saveCCWindow(
  sessionId: String,
  page: CCTranscriptSlice,
  changed: List<CCTranscriptSlice>?,
  file: File,
) {
  // Failures anywhere inside are swallowed; the sweep below still runs.
  runCatching {
    val engine = "cc"
    val prev = loadTailWindow(engine, sessionId)
    val entries = page.entries.takeLast(240)
    // Absolute index of the first kept row: a page at 100 with 300 rows keeps rows 160 through
    // 399.
    val startIndex = page.startIndex + page.entries.size - entries.size
    val buckets = HashMap<Int, CCArchiveIndex.BucketScan>()
    // Changed pages are archived even when the tail turns out unchanged.
    changed?.forEach { buckets.putAll(archivePage(engine, sessionId, it)) }
    // Extent of the hot window currently on disk.
    var keepTail = prev?.let { listOf(it.startIndex, it.startIndex + it.entries.size) }
    val tailUnchanged = warmTailUnchanged(prev, startIndex, entries)
    if (tailUnchanged) {
      file.setLastModified(System.currentTimeMillis())
      todoListFile(engine, sessionId)?.setLastModified(System.currentTimeMillis())
    } else {
      if (changed == null) {
        // No changed set: archive the previous window and the whole page.
        if (prev != null) buckets.putAll(archivePage(engine, sessionId, prev))
        buckets.putAll(archivePage(engine, sessionId, page))
      } else if (prev != null && startIndex > prev.startIndex) {
        // The window slid forward: archive the previous window's rows that fell off it.
        val covered = minOf(startIndex, prev.startIndex + prev.entries.size)
        if (covered > prev.startIndex &&
          !indexCovers(engine, sessionId, prev.startIndex until covered)
        ) {
          buckets.putAll(
            archivePage(
              engine,
              sessionId,
              CCTranscriptSlice(
                prev.entries.subList(0, covered - prev.startIndex),
                prev.startIndex,
                prev.total,
              ),
            )
          )
        }
      }
      // Never replace a window on disk that reaches further than the new one.
      if (prev == null || prev.startIndex + prev.entries.size <= entries.size + startIndex) {
        writeTextAtomically(file, encodePage(CCTranscriptSlice(entries, startIndex, page.total)).toString())
        keepTail = listOf(startIndex, startIndex + entries.size)
        windowFile(engine, sessionId)?.delete()
        todoListFile(engine, sessionId)?.let { todoFile ->
          if (todoFile.exists()) todoFile.setLastModified(System.currentTimeMillis())
        }
      }
    }
    // Runs on every path; keepTail stays the on-disk extent unless the file was rewritten.
    recordIndex(engine, sessionId, buckets, keepTail, page.total)
  }
  sweep()
}
