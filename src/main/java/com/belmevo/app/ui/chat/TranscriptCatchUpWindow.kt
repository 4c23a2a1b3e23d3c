/*
 * Holds a catch-up target: the first total observed after a reset, raised to zero if negative.
 * needsMore stays true until end reaches the target, and stays true always while no target is set.
 */
package com.belmevo.app.ui.chat

internal class TranscriptCatchUpWindow {
    var target: Int? = null
        private set

    // Only the first observed total is kept until reset.
    fun observe(total: Int) {
        if (target == null) target = total.coerceAtLeast(0)
    }

    fun reset() {
        target = null
    }

    fun needsMore(end: Int): Boolean {
        val knownTarget = target
        return knownTarget == null || end < knownTarget
    }

    fun requestCount(end: Int, maximum: Int): Int {
        val knownTarget = target
        // With target 50, end 45 and maximum 20, this requests 5. At end 50 or later it still
        // requests 1, and with no target it requests the maximum.
        val target = if (knownTarget != null) {
            (knownTarget - end).coerceAtLeast(1)
        } else {
            maximum
        }
        return minOf(maximum, target)
    }
}
