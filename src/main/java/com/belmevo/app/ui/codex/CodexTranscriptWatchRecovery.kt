package com.belmevo.app.ui.codex

/**
 * Watch progress is advisory, but it is still the clock for recovering an
 * incremental WebSocket branch.
 *
 * `periodic = true` means the relay has opened bounded periodic keepalives.
 * Those only prove that the socket exists. Keep the missing-data deadline
 * armed and use the calm repeat interval only for a failure that was already
 * refuted.
 */
internal class CodexTranscriptWatchRecovery {
    private var deadline: Long? = null
    private var periodicSeen = false

    fun requested(now: Long) {
        // Arms only when unarmed, so repeated requests do not push the deadline later.
        if (deadline == null) deadline = now + CodexTranscriptSyncPolicy.watchOkDeadlineMs
    }

    fun received(now: Long, periodic: Boolean) {
        // Sticky until reset(): once periodic keepalives appear, a deadline stays armed.
        periodicSeen = periodicSeen || periodic
        // Without keepalives a received watch disarms the deadline. With them, 45 s of silence
        // becomes overdue.
        deadline = if (periodicSeen) now + PERIODIC_SILENCE_MS else null
    }

    fun failed(now: Long) {
        // A failure always re-arms the shorter deadline, replacing any later periodic one.
        deadline = now + CodexTranscriptSyncPolicy.watchOkDeadlineMs
    }

    fun reset() {
        deadline = null
        periodicSeen = false
    }

    fun recoverIfOverdue(now: Long): Boolean {
        val current = deadline ?: return false
        if (now < current) return false
        // Re-armed at the calm interval, so an overdue state recovers once per 45 s instead of on
        // every check.
        deadline = now + PERIODIC_SILENCE_MS
        return true
    }

    private companion object {
        const val PERIODIC_SILENCE_MS = 45_000L
    }
}
