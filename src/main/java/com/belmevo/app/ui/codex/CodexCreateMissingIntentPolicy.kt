/*
 * Proves a create unsent only after at least two consecutive missing reads and at least 40 seconds
 * since it started.
 */
package com.belmevo.app.ui.codex

internal object CodexCreateMissingIntentPolicy {
    const val MINIMUM_AGE_MS = 40_000L

    fun provesUnsent(
        consecutiveMissingReads: Int,
        startedAtMs: Long,
        nowMs: Long,
    ): Boolean = consecutiveMissingReads >= 2 && nowMs - startedAtMs >= MINIMUM_AGE_MS
}
