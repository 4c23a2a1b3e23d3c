/*
 * Pure rules used after an agent chat send fails: classifying errors by message substring,
 * choosing the composer draft, and deciding whether to show the failure.
 */
package com.belmevo.app.ui.cc

/**
 * Shared send-failure rules for the agent chat composers.
 */
object AgentSendFailurePolicy {
  fun isUndeliveredTurnError(message: String): Boolean =
    message.contains("FastClaw server not connected") ||
      message.contains("FastClaw server not reachable") ||
      message.contains("No mode configured")

  fun composerAfterFailedSend(currentDraft: String): String = currentDraft

  /**
   * With failed "hi" and draft "note", the result is "note\nhi". A draft of "say hi" already
   * contains it and is returned unchanged.
   */
  fun composerAfterDelete(failedText: String, currentDraft: String): String {
    val failed = failedText.trim()
    if (failed.isEmpty()) return currentDraft
    val draft = currentDraft.trim()
    if (draft.isEmpty()) return failedText
    if (draft.contains(failed)) return currentDraft
    return "$draft\n$failed"
  }

  fun shouldPaintSendFailure(
    requestIdBound: Boolean,
    pendingTextInCommitted: Boolean,
  ): Boolean = !requestIdBound && !pendingTextInCommitted
}
