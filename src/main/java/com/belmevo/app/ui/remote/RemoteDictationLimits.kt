/*
 * Fixed limits for remote dictation: duration, polishing, restore batching, hotwords and
 * confirmation timing.
 */
package com.belmevo.app.ui.remote

internal object RemoteDictationLimits {
    const val MAX_DURATION_MS = 300_000L
    const val POLISH_MIN_GRAPHEMES = 20
    /**
     * The coordinator uses its own private POLISH_TIMEOUT_MS of the same value, not this one.
     */
    const val POLISH_TIMEOUT_MS = 6_000L
    const val RESTORE_BATCH_PRESSES = 16
    const val RESTORE_WINDOW_MS = 4_000L
    const val MAX_RESTORE_GRAPHEMES = 1_000
    const val MAX_HOTWORDS = 100
    const val MAX_HOTWORD_LENGTH = 40
    const val CONFIRMATION_MS = 1_500L
}
