package com.belmevo.app.ui.settings

/** The phases of the security alert:
 *  Idle          -> the initial choice
 *  ConfirmRemove -> asks to confirm removing the device
 *  Working       -> a request is in flight
 *  Removed       -> the device was removed; [Removed.stopConfirmed] tells whether its stop was confirmed
 *  Failed        -> the request failed with [Failed.message] */
sealed class SecurityAlertPhase {
    data object Idle : SecurityAlertPhase()
    data object ConfirmRemove : SecurityAlertPhase()
    data object Working : SecurityAlertPhase()
    /**
     * The device counts as removed whether stopConfirmed is true or false; the flag only says
     * whether its stop was confirmed.
     */
    data class Removed(val stopConfirmed: Boolean) : SecurityAlertPhase()
    data class Failed(val message: String) : SecurityAlertPhase()
}
