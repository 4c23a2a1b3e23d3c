package com.belmevo.app.ui.cursor

/** Throttles catch-up while a session is working or needs input. */
object CursorWatchPolicy {
    const val catchUpWhileWorkingMs = 8_000L

    fun shouldCatchUp(
        phase: CursorSessionPhase,
        lastCatchUpMs: Long?,
        nowMs: Long,
    ): Boolean {
        val active = phase == CursorSessionPhase.WORKING || phase == CursorSessionPhase.NEEDS_INPUT
        // Phases other than WORKING and NEEDS_INPUT never catch up.
        if (!active) return false
        // The first catch-up runs at once. Later ones wait at least 8 seconds.
        if (lastCatchUpMs == null) return true
        return nowMs - lastCatchUpMs >= catchUpWhileWorkingMs
    }
}
