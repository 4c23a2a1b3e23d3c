package com.belmevo.app.ui.cursor

import org.json.JSONObject

/**
 * Checks whether a source line sorts before the context checkpoint. Missing
 * source metadata is not evidence.
 */
internal object CursorSourceScopePolicy {
  /**
   * Read the line byte offset from the cursorDesktop sidecar, or else from the
   * first number of a cursor-desktop tool-call id.
   */
  fun lineOffset(opened: JSONObject): Long? {
    val payload = opened.optJSONObject("payload") ?: return null
    val block = payload.optJSONObject("block") ?: return null
    // A present sidecar offset decides alone: a negative or non-numeric value gives null, with no
    // fallback to the tool-call id.
    block.optJSONObject("cursorDesktop")?.takeIf { it.has("lineByteOffset") }?.let {
      return it.optLong("lineByteOffset", -1).takeIf { value -> value >= 0 }
    }
    val id = stringOrNull(block, "toolCallId") ?: return null
    // Example: cursor-desktop:4096:2 yields 4096.
    return Regex("""^cursor-desktop:([0-9]+):[0-9]+$""")
      .matchEntire(id)
      ?.groupValues
      ?.get(1)
      ?.toLongOrNull()
  }

  fun isInherited(opened: JSONObject, checkpoint: CursorContextCheckpoint?): Boolean {
    if (checkpoint == null) return false
    // Without an offset the line counts as not inherited.
    val offset = lineOffset(opened) ?: return false
    return offset < checkpoint.offset
  }
}
