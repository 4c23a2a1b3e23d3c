/*
 * Computes jittered reconnect delays from a fixed schedule, capped at 30 seconds, and reports
 * whether an error code is in a fixed set of terminal codes.
 */
package com.belmevo.app.ui.remote

internal object RemoteRecoveryPolicy {
    private val baseMillis = longArrayOf(0, 1_000, 2_000, 4_000, 8_000, 15_000, 30_000)

    fun delayMillis(
        attempt: Int,
        jitter: Double,
    ): Long {
        val index = attempt.coerceIn(0, baseMillis.lastIndex)
        val bounded = if (jitter.isFinite()) jitter.coerceIn(0.0, 1.0) else 0.0
        // Jitter adds at most 25%, and a negative attempt or a non-finite jitter falls back to the
        // bounds: attempt 3 with jitter 1.0 gives 4,000 × 1.25 = 5,000 ms, while the last step
        // reaches 37,500 before the cap.
        val value = baseMillis[index] * (1.0 + (bounded * 0.25))
        return value.toLong().coerceAtMost(30_000)
    }

    fun isTerminal(code: String): Boolean =
        code in
            setOf(
                "remote_session_closed",
                "remote_session_expired",
                "remote_session_not_found",
                "remote_session_state_conflict",
                "remote_host_revoked",
                "remote_host_not_found",
                "remote_session_forbidden",
                "remote_host_session_forbidden",
            )
}
