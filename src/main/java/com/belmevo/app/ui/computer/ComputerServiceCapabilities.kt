package com.belmevo.app.ui.computer

/** Capabilities reported by the computer service. `none` turns every v2 feature off. */
data class ComputerServiceCapabilities(
  val events: Boolean = false,
  val queue: Boolean = false,
  val questions: Boolean = false,
  val approvals: Boolean = false,
  val steer: Boolean = false,
  val promptMedia: Boolean = false,
) {
  companion object {
    val none = ComputerServiceCapabilities()
    /**
     * v2 leaves promptMedia off, so images still need their own flag.
     */
    val v2 = ComputerServiceCapabilities(events = true, queue = true, questions = true, approvals = true, steer = true)
  }
}
