package com.belmevo.app.ui.settings

/**
 * UI lifecycle of the kill-switch button.
 */
sealed class KillSwitchPhase {
    data object Idle : KillSwitchPhase()
    data object Stopping : KillSwitchPhase()
    data object Finished : KillSwitchPhase()
    /**
     * Two Failed values with the same message compare equal.
     */
    data class Failed(val message: String) : KillSwitchPhase()
}
