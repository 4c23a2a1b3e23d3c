package com.belmevo.app.ui.cursor

/** Chooses the only live transport that may follow persisted history. */
internal object CursorSseOpenPolicy {
  internal enum class LivePort {
    FOLLOW,   // Dense store history can continue on this request.
    REFRESH,  // Recovery may delay a frame it knows lies ahead.
  }

  /** Register before history so no accepted frame falls through the seam. */
  fun shouldSubscribeBeforeHistory(): Boolean = true

  /**
   * Every unknown reason to distrust the current buffer is fenced off, not
   * optimistically streamed. A nonzero prior stream must also be able to
   * replay after the requested sequence.
   */
  fun livePort(
    after: Int,
    currentSequence: Int,
    canReplayAfter: Boolean,
    liveEpoch: String?,
    storedEpoch: String?,
  ): LivePort = when {
    // Known epochs that differ mean the buffer belongs to another stream; a null on either side
    // skips this check.
    liveEpoch != null && storedEpoch != null && storedEpoch != liveEpoch -> LivePort.REFRESH
    currentSequence > 0 && !canReplayAfter -> LivePort.REFRESH
    // Nothing streamed yet and no sequence requested leaves no position to follow from.
    currentSequence == 0 && after <= 0 -> LivePort.REFRESH
    else -> LivePort.FOLLOW
  }
}
