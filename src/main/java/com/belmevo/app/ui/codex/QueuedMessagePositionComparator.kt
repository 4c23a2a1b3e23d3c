/*
 * Orders queued messages by ascending position.
 */
package com.belmevo.app.ui.codex

private class QueuedMessagePositionComparator : Comparator<CodexQueuedMessage> {
  /**
   * Equal positions compare as 0.
   */
  override fun compare(a: CodexQueuedMessage, b: CodexQueuedMessage): Int =
    a.position.compareTo(b.position)
}
