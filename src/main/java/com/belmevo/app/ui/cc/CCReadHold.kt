package com.belmevo.app.ui.cc

/** Decides when remote reads are held back. */
internal object CCReadHold {
    /**
     * Remote reads wait while a read runs, the cache can't be placed, or a staged batch has a
     * target but is incomplete. A null batch alone never holds.
     */
    fun holdsRemote(
        readInFlight: Boolean,
        staged: CCHistoryReadBatch<*>?,
        unplaceableCache: Boolean,
    ): Boolean =
        readInFlight || unplaceableCache || confirmsForwardGap(staged)

    /** True when the batch has a target but is not complete. */
    fun confirmsForwardGap(batch: CCHistoryReadBatch<*>?): Boolean =
        batch?.target != null && !batch.complete

    /**
     * Keeps the batch after a failed read while it still confirms a forward
     * gap, unless the source is missing or was rewritten.
     */
    fun <T> stagedAfterFailedRead(
        batch: CCHistoryReadBatch<T>,
        error: Throwable,
    ): CCHistoryReadBatch<T>? = when (error) {
        is CCTranscriptSourceMissing,
        is CCHistoryReadBatch.SourceRewritten -> null
        else -> batch.takeIf(::confirmsForwardGap)
    }
}
