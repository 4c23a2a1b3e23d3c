/*
 * Gives the user message and retry delays for reconnecting after a connection drop.
 */
package com.belmevo.app.ui.pi

internal object PiObservationRecovery {
    const val MESSAGE_ZH = "连接中断，正在自动恢复。输入不会自动重发。"
    const val MESSAGE_EN = "Disconnected. Reconnecting automatically. Input is never replayed automatically."

    /**
     * The delay is 2^(attempt+1) seconds, with attempt limited to 0..5 and the result capped at 60
     * s: attempt 0 gives 2 s, 4 gives 32 s, and 5 or more gives 60 s.
     */
    fun delayMs(attempt: Int): Long =
        (1L shl (attempt.coerceIn(0, 5) + 1)).coerceAtMost(60) * 1000L
}
