/*
 * Closed set of two watchdog outcomes, Settle or Rearm, exhaustively matchable.
 */
package com.belmevo.app.voice

sealed interface StreamingVoiceWatchdogAction {
    data object Settle : StreamingVoiceWatchdogAction
    data object Rearm : StreamingVoiceWatchdogAction
}
