package com.belmevo.app.ui.codex

/**
 * Injectable clock so tests can control time.
 */
interface CodexClock {
    /** Current time. */
    fun now(): Long
}
