/*
 * Derives composer gates and a status colour from one connection phase, all starting from whether
 * the phase can browse tasks.
 */
package com.belmevo.app.ui.cursor

/** Pure connection/light policy. */
object CursorConnectionLightPolicy {
  fun hop2Online(phase: CursorConnectionPhase): Boolean = phase.canBrowseTasks

  /** A probe in flight ([CursorConnectionPhase.CHECKING]) also counts as online. */
  fun pickerDotOnline(phase: CursorConnectionPhase): Boolean =
    hop2Online(phase) || phase == CursorConnectionPhase.CHECKING

  fun composerOpen(phase: CursorConnectionPhase): Boolean = hop2Online(phase)

  /**
   * Input stays accepted when the server is unreachable or the bridge is missing, although the
   * composer then counts as closed.
   */
  fun composerAcceptsInput(phase: CursorConnectionPhase): Boolean =
    composerOpen(phase) || phase == CursorConnectionPhase.SERVER_UNREACHABLE ||
      phase == CursorConnectionPhase.BRIDGE_MISSING

  fun pill(phase: CursorConnectionPhase): CursorConnectionLight = when {
    // Checked first, so an online phase is green even if it also reports progress.
    hop2Online(phase) -> CursorConnectionLight.GREEN
    phase.isProgress || phase == CursorConnectionPhase.CHECKING -> CursorConnectionLight.AMBER
    else -> CursorConnectionLight.RED
  }
}
