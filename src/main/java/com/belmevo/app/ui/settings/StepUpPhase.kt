package com.belmevo.app.ui.settings

/**
 * Phases of the step-up flow; only Disabled, Codes and Failed carry data.
 */
sealed class StepUpPhase {
  data class Disabled(val computers: Int) : StepUpPhase()
  data object LoadingFactor : StepUpPhase()
  data object Code : StepUpPhase()
  data object Working : StepUpPhase()
  data class Codes(val codes: List<String>) : StepUpPhase() {
    // Only the number of codes is shown, never the codes themselves.
    override fun toString(): String = "Codes(count=${codes.size})"
  }
  data class Failed(val message: String) : StepUpPhase()
}
