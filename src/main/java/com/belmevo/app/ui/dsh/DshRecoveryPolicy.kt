/*
 * Decides which request states need reconciliation or may be replayed, and how long each retry
 * waits.
 */
package com.belmevo.app.ui.dsh

object DshRecoveryPolicy {
    fun mayReplay(kind: String, state: String) = kind in setOf("catalog", "history", "operation", "listdir") && state == "unconfirmed"
    fun needsReconciliation(state: String) = state in setOf("queued", "dispatching", "handedOff", "unconfirmed")
    fun retryDelay(attempt: Int): Long? {
        if (attempt !in 1..6) return null
        // Attempt 3 waits 8,000 ms, and attempt 6 gives 64 seconds, which is capped to 60,000 ms.
        return (1L shl attempt).coerceAtMost(60L) * 1_000L
    }
    val states = setOf("queued", "dispatching", "handedOff", "completed", "rejected", "unconfirmed")
}
