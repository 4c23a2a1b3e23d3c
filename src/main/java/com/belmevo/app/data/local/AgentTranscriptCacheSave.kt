package com.belmevo.app.data.local

import com.belmevo.app.data.model.CCEntry
import java.io.File
import org.json.JSONArray

private fun AgentTranscriptCache.save(
  entries: List<CCEntry>,
  file: File,
  engine: String,
  sessionId: String,
) {
  try {
    val array = JSONArray()
    entries.forEach { array.put(encodeEntry(it)) }
    writeTextAtomically(file, array.toString())
    todoListFile(engine, sessionId)?.let { todoFile ->
      if (todoFile.exists()) todoFile.setLastModified(System.currentTimeMillis())
    }
  } catch (_: Exception) {
    // best effort: write failures are ignored
  }
  // Runs outside the try, so the sweep happens even when encoding or writing fails.
  sweep()
}
