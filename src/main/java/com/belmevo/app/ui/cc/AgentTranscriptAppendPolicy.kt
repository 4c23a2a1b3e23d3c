package com.belmevo.app.ui.cc

/** Append/hydrate decisions for agent chat transcripts. */
object AgentTranscriptAppendPolicy {

  enum class Action { ACCEPT_OPEN_WINDOW, DROP_GAP, APPEND }

  /** A fetch started behind an older live watermark must yield to any
   * transcript that has already caught up. Unknown fetched totals count
   * as superseded. */
  fun isSupersededFetch(
    watermarkAtStart: Int?,
    currentWatermark: Int?,
    fetchedTotal: Int?,
  ): Boolean {
    val live = currentWatermark ?: return false
    // An unchanged watermark means nothing newer arrived while the fetch ran.
    if (live == watermarkAtStart) return false
    // Example: live 10 and fetched 8 means superseded; fetched 10 does not.
    return fetchedTotal == null || fetchedTotal < live
  }

  fun action(
    paperEmpty: Boolean,
    committedEnd: Int,
    startIndex: Int,
    incomingCount: Int,
  ): Action = when {
    // Checked first, so an empty transcript accepts a window even past committedEnd.
    paperEmpty && incomingCount > 0 -> Action.ACCEPT_OPEN_WINDOW
    // Appending past the committed end would leave a hole in the transcript.
    startIndex > committedEnd -> Action.DROP_GAP
    else -> Action.APPEND
  }

  fun shouldShowColdLoading(paperEmpty: Boolean, fetchFailed: Boolean): Boolean =
    paperEmpty && !fetchFailed
}
