package com.belmevo.app.ui.chat

// A Voice Take that could stage as an ordinary text message but was not
// accepted in memory must stay recoverable in the draft.
object ManagedAgentVoiceSend {
  enum class Result {
    SENT,
    KEEP_IN_DRAFT,
    OWNED_BY_JOURNAL,
  }

  /**
   * Acceptance outranks journaling, and a take that could not send always stays in the draft.
   */
  fun result(couldSend: Boolean, accepted: Boolean, journaled: Boolean): Result =
    when {
      !couldSend -> Result.KEEP_IN_DRAFT
      accepted -> Result.SENT
      journaled -> Result.OWNED_BY_JOURNAL
      else -> Result.KEEP_IN_DRAFT
    }
}
