package com.belmevo.app.ui.cursor

/** Decides which delivery states a broken stream cannot settle by itself. */
object CursorStreamDeliveryPolicy {
  /**
   * A delivery that failed before handoff or sits in an unknown state needs an
   * authoritative read to settle the send.
   */
  fun needsAuthoritativeRead(state: String): Boolean =
    state == "failedBeforeHandoff" || state == "unknown"
}
