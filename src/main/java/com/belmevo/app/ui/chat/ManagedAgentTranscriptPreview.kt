/*
 * Clips transcript text for display, folding long thought, tool and activity entries unless
 * expanded, and reports whether clipping occurred.
 */
package com.belmevo.app.ui.chat

internal object ManagedAgentTranscriptPreview {
  const val COLLAPSED_LIMIT = 240
  const val EXPANDED_LIMIT = 12_000

  fun text(item: ManagedAgentTranscriptItem, expanded: Boolean): String {
    val limit = if (item.role.isFoldable && !expanded) COLLAPSED_LIMIT else EXPANDED_LIMIT
    // Limits count code points rather than UTF-16 units, so the cut never splits a surrogate pair;
    // a collapsed foldable text of 241 code points becomes 240 plus an ellipsis.
    if (item.text.codePointCount(0, item.text.length) <= limit) return item.text
    return item.text.substring(0, item.text.offsetByCodePoints(0, limit)) + "…"
  }

  fun isTruncated(item: ManagedAgentTranscriptItem, expanded: Boolean): Boolean {
    val limit = if (item.role.isFoldable && !expanded) COLLAPSED_LIMIT else EXPANDED_LIMIT
    return item.text.codePointCount(0, item.text.length) > limit
  }
}
