package com.belmevo.app.util

/** When a sent message that has shown no delivery progress counts as failed. */
object AgentSendDeliveryTimeout {
    /** How long a send may stay silent after it went out. */
    const val SILENCE_MS = 12_000L

    /**
     * True only for a send that is still pending and not already failed, with no progress seen
     * since it went out (progress at or after sentAt counts) and at least SILENCE_MS gone since.
     */
    fun shouldFailPendingSend(
        pending: Boolean,
        failed: Boolean,
        lastProgressAt: Long,
        sentAt: Long,
        now: Long,
    ): Boolean = pending && !failed && lastProgressAt < sentAt && now - sentAt >= SILENCE_MS
}
