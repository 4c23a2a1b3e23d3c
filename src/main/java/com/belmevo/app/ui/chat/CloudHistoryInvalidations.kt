package com.belmevo.app.ui.chat

/** Counts history invalidations as a revision number. */
class CloudHistoryInvalidations {
    private var revision: Long = 0

    fun record() { revision += 1 }

    /**
     * Capture before a read; any later record makes needsReadAfter true.
     */
    fun capture(): Long = revision

    /** True when an invalidation was recorded after [captured] was taken. */
    fun needsReadAfter(captured: Long): Boolean = revision > captured

    fun reset() { revision = 0 }
}
