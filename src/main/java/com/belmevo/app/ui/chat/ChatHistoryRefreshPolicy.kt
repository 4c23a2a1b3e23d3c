package com.belmevo.app.ui.chat

/** Decides when chat history sync repaints, replaces rows or refetches. */
object ChatHistoryRefreshPolicy {
    /**
     * When content is unchanged, server timestamps within 2 s of the local one are ignored.
     */
    const val TIMESTAMP_DRIFT_MS = 2_000L
    /**
     * Minimum gap between get_history sends; a null last-sent time always allows a send.
     */
    const val GET_HISTORY_DEBOUNCE_MS = 2_000L

    /** True when the row ids differ or any row content changed. */
    fun shouldPaintTranscript(
        previousIds: List<String>,
        nextIds: List<String>,
        changedIds: Set<String>,
    ): Boolean =
        previousIds != nextIds || changedIds.isNotEmpty()

    /**
     * When row content is unchanged, only adopt a server timestamp that differs
     * by at least [TIMESTAMP_DRIFT_MS].
     */
    fun shouldApplyServerTimestamp(
        localMs: Long,
        serverMs: Long,
        contentUnchanged: Boolean,
    ): Boolean {
        // Changed content always takes the server timestamp.
        if (!contentUnchanged) return true
        // Example: local 10_000, server 11_999 gives false; server 12_000 gives true.
        return kotlin.math.abs(serverMs - localMs) >= TIMESTAMP_DRIFT_MS
    }

    /** Debounces `get_history` requests. */
    fun shouldSendGetHistory(
        lastSentAtMs: Long?,
        nowMs: Long,
        minimumIntervalMs: Long = GET_HISTORY_DEBOUNCE_MS,
    ): Boolean =
        lastSentAtMs == null || nowMs - lastSentAtMs >= minimumIntervalMs

    /** True on a manual refresh or when nothing has been painted yet. */
    fun shouldReplacePaintedWindowWithLocalPage(
        alreadyPainted: Boolean,
        isManualRefresh: Boolean,
    ): Boolean = isManualRefresh || !alreadyPainted

    /** True when the connection came up and was not connected before. */
    fun shouldSyncHistoryOnConnectionChange(
        becameConnected: Boolean,
        wasConnected: Boolean,
    ): Boolean = becameConnected && !wasConnected

    /** True when either content or createdAt changed enough to repaint. */
    fun shouldReplaceLocalRow(
        localContent: String,
        localTimestampMs: Long,
        serverContent: String,
        serverTimestampMs: Long,
    ): Boolean {
        // Exact, untrimmed comparison, so any whitespace difference forces a replace.
        val contentUnchanged = localContent == serverContent
        if (!contentUnchanged) return true
        return shouldApplyServerTimestamp(
            localMs = localTimestampMs,
            serverMs = serverTimestampMs,
            contentUnchanged = true,
        )
    }
}
