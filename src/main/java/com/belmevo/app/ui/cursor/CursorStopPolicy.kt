package com.belmevo.app.ui.cursor

/** Decides when a delivery ledger transition crosses the authoritative stop boundary. */
internal object CursorStopPolicy {
  /**
   * True when the frame proves the expected delivery reached a terminal state. A
   * newer sequence is authoritative; a completed frame from an epoch other than
   * the requested one also settles.
   */
  fun isSettled(
    kind: String,
    state: String?,
    sequence: Long,
    afterSequence: Long,
    epoch: String? = null,
    requestedEpoch: String? = null,
  ): Boolean =
    kind == "delivery" && state == "completed" &&
      (
        sequence > afterSequence ||
          (epoch != null && requestedEpoch != null && epoch != requestedEpoch)
        )
}
