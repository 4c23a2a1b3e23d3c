package com.belmevo.app.ui.cursor

/** Whether the composer shows the working state. */
object CursorComposerWorkingPolicy {
  fun isWorking(
    phase: CursorSessionPhase,
    sending: Boolean,
    streaming: Boolean,
    /** A pending interrupt still counts as working. */
    interruptPending: Boolean
  ): Boolean {
    // NEEDS_INPUT counts as working too, as do an in-flight send, stream or interrupt.
    return interruptPending ||
      sending ||
      streaming ||
      phase == CursorSessionPhase.WORKING ||
      phase == CursorSessionPhase.NEEDS_INPUT
  }
}
