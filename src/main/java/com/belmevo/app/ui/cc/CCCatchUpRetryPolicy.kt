package com.belmevo.app.ui.cc

/**
 * Catch-up retry schedule: exponential, clamped. Delays double from `INITIAL_MS` and clamp at
 * `MAX_MS`; the sequence never terminates on its own.
 */
object CCCatchUpRetryPolicy {
    /**
     * Delays run 1000, 2000, 4000, 8000, 16000, then 30000 (32000 clamped) for good.
     */
    const val INITIAL_MS: Long = 1000L
    const val MAX_MS: Long = 30_000L

    /** The delay that follows [currentMs]: double it, clamp at [MAX_MS]. */
    fun next(currentMs: Long): Long = (currentMs * 2).coerceAtMost(MAX_MS)
}
