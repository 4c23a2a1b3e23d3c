package com.belmevo.app.ui.chat

/**
 * Decides whether a send has to wait for its session and which queued
 * items may be sent next.
 */
internal object FastClawSessionSendGate {
    /**
     * A null or empty session key counts as no session, so the global flag decides.
     */
    fun isBusy(
        sessionScoped: Boolean,
        sessionKey: String?,
        processing: Set<String>,
        globalBusy: Boolean,
    ): Boolean = if (sessionScoped && !sessionKey.isNullOrEmpty()) {
        sessionKey in processing
    } else {
        globalBusy
    }

    /**
     * An empty frame session also falls back, so ("", "s1") gives "s1".
     */
    fun completionSession(
        frameSession: String?,
        lastSentSession: String?,
    ): String? = frameSession?.takeIf { it.isNotEmpty() } ?: lastSentSession

    /** Returns the first queued item of each session, skipping sessions that are busy. */
    fun <T> drainHeads(
        queue: List<T>,
        sessionOf: (T) -> String,
        busy: (String) -> Boolean,
    ): List<T> {
        val seenSessions = linkedSetOf<String>()
        val selected = mutableListOf<T>()
        for (item in queue) {
            val session = sessionOf(item)
            // A session is marked seen even when busy, so its later items still wait. With a busy,
            // [a1, b1, a2] gives [b1].
            if (seenSessions.add(session) && !busy(session)) {
                selected += item
            }
        }
        return selected
    }
}
