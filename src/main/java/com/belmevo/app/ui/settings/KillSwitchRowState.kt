package com.belmevo.app.ui.settings

// UI state of a single kill switch row.
sealed class KillSwitchRowState {
    data object Pending : KillSwitchRowState()
    data object PendingOffline : KillSwitchRowState()
    data object Stopping : KillSwitchRowState()
    data object Confirmed : KillSwitchRowState()
    data class FullAccess(val inUseBy: String?) : KillSwitchRowState()
    data object Off : KillSwitchRowState()
}
