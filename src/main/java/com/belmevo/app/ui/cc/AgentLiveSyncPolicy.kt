package com.belmevo.app.ui.cc

/**
 * Conversation live-resume contract for a visible Agent task.
 *
 * A single failed sync must not turn a short network wobble into a surfaced
 * interruption. The first failure is silent; repeated failures are allowed to
 * surface. A received frame resets the failure count.
 */
object AgentLiveSyncPolicy {
    /**
     * The first failure stays silent; a second consecutive one surfaces the interruption.
     */
    const val INTERRUPT_AFTER_FAILURES: Int = 2

    fun failures(
        previous: Int,
        receivedFrame: Boolean,
        threw: Boolean,
    ): Int =
        when {
            // A frame proves the connection lives, so the count restarts at 1 here rather than
            // adding to the old failures.
            receivedFrame -> if (threw) 1 else 0
            else -> previous.coerceIn(0, INTERRUPT_AFTER_FAILURES) + 1
        }

    /**
     * The count never exceeds 3, since the previous value is clamped to 0..2 before adding one.
     */
    fun isInterrupted(consecutiveFailures: Int): Boolean =
        consecutiveFailures >= INTERRUPT_AFTER_FAILURES
}
