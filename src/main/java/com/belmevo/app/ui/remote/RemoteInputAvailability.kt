/*
 * Decides from the controller phase and the pending switch and recovery flags whether an input
 * event may be sent.
 */
package com.belmevo.app.ui.remote

data class RemoteInputAvailability(
    val phase: RemoteControllerPhase,
    val disconnecting: Boolean = false,
    val displaySwitchPending: Boolean = false,
    val pendingSelectionSequence: Long? = null,
    val awaitingSwitchFrame: Boolean = false,
    val awaitingRecoveryFrame: Boolean = false,
    val recoveryPresentationPending: Boolean = false,
) {
    // System actions only need an active control session that is not disconnecting.
    val canAcceptSystemAction: Boolean = phase == RemoteControllerPhase.Controlling &&
        !disconnecting

    private val stable =
        canAcceptSystemAction &&
            !awaitingSwitchFrame && !awaitingRecoveryFrame &&
            !recoveryPresentationPending
    val canAccept = stable && !displaySwitchPending

    fun canSend(event: RemoteInputEvent): Boolean {
        // Keyboard keys ignore frame, recovery and display-switch waits.
        if (event.kind == "keyboard.key") return canAcceptSystemAction
        if (!stable) return false
        if (!displaySwitchPending) return true
        // While a switch is pending, events older than the pending selection pass, and at that
        // sequence only a reliable display.select passes; with no sequence known, only keyboard
        // keys pass.
        val pending = pendingSelectionSequence ?: return false
        return event.sequence < pending || event.sequence == pending &&
            event.kind == "display.select" && event.isReliable()
    }
}
