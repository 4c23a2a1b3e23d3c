package com.belmevo.app.ui.codex

import com.belmevo.app.data.crypto.E2ECrypto
import com.belmevo.app.data.model.CCTranscriptSlice

/**
 * Pure policy for the Codex paging scheduler.
 */
internal object CodexTranscriptSyncPolicy {
    /**
     * Modes chosen by modeForWatch. A null mode there means no read is needed.
     */
    enum class WatchRead {
        Incremental,
        RevalidateLoadedTail,
    }

    /** Forward work belongs to latest catch-up only after daemon progress. */
    fun prefersLatestRead(
        watermarkLive: Boolean,
        currentEnd: Int,
        knownTotal: Int?,
    ): Boolean = !watermarkLive || knownTotal == null || knownTotal - currentEnd > 40

    /** A page smaller than this is a continuous append; larger is a gap. */
    const val latestWindowGapRecords = 40

    /**
     * A watch is the normal forward-progress path. Once a watch failure is
     * recovered, give this path one fair window to deliver before recovery
     * chooses a corrective read.
     */
    const val watchOkDeadlineMs = 6_000L

    /**
     * A forward gap is confirmed only while the source exists and either the
     * known total or the staged target lies beyond the loaded end.
     */
    fun confirmedForwardGap(
        sourceMissing: Boolean,
        paperEnd: Int,
        knownTotal: Int?,
        stagedEnd: Int?,
        stagedTarget: Int?,
    ): Boolean = !sourceMissing && (
        (knownTotal != null && knownTotal > paperEnd) ||
            (stagedEnd != null && stagedTarget != null && stagedTarget > stagedEnd)
        )

    /**
     * Every advisory watch must converge with the confirmed daemon total.
     * An equal count needs no read, growth appends incrementally, and a
     * smaller count revalidates the loaded tail.
     */
    fun modeForWatch(entryCount: Int, confirmedEnd: Int): WatchRead? = when {
        entryCount == confirmedEnd -> null
        // Example: a confirmed end of 100 with a watch of 120 appends incrementally, while a watch
        // of 90 revalidates the loaded tail.
        entryCount > confirmedEnd -> WatchRead.Incremental
        else -> WatchRead.RevalidateLoadedTail
    }

    /** A latest window must remain continuous with paper still in composition. */
    fun publishedLatestWindow(
        firstVisible: Int?,
        start: Int,
        end: Int,
    ): Boolean = firstVisible != null && firstVisible >= start && firstVisible < end

    /**
     * Preserve the answer that is actually being read through long Q&A
     * transitions. The predecessor is deliberately nullable: a history whose
     * first loaded item is a pending answer must not borrow the next newer
     * question and invent Reading above Failed.
     */
    fun readingQuestionId(
        userPositions: List<Pair<String, Int>>,
        midpointIndex: Int,
        hasOlder: Boolean,
    ): String? = userPositions.lastOrNull { it.second <= midpointIndex }?.first
        ?: if (hasOlder) null else userPositions.firstOrNull()?.first

    /** A newer watermark supersedes work unless the fetch already reached it. */
    fun isSupersededFetch(
        watermarkAtStart: Int?,
        currentWatermark: Int?,
        fetchedTotal: Int?,
    ): Boolean = currentWatermark != null &&
        currentWatermark != watermarkAtStart &&
        (fetchedTotal == null || fetchedTotal < currentWatermark)

    /**
     * Whether a freshly fetched latest window requires replacing already
     * rendered history. Only shared absolute positions are compared: unloaded
     * positions are discovered through the normal gap path.
     */
    fun cachedWindowChanged(
        cached: CCTranscriptSlice,
        incoming: CCTranscriptSlice,
    ): Boolean {
        // An empty cache has nothing rendered to replace, so it never reports a change.
        if (cached.entries.isEmpty()) return false
        // Exclusive end. Example: start 100 with 20 entries gives 120.
        val cachedEnd = cached.startIndex + cached.entries.size
        // A source total below the rendered end means rendered rows no longer exist.
        if (incoming.total < cachedEnd) return true
        // Overlap of both windows. Disjoint windows give an empty range and no change. Example:
        // cached 100..120 and incoming 110..130 share 110 until 120.
        val shared = maxOf(cached.startIndex, incoming.startIndex) until
            minOf(cachedEnd, incoming.startIndex + incoming.entries.size)
        return shared.any { position ->
            val old = cached.entries[position - cached.startIndex]
            // Each slice is indexed relative to its own start, not by absolute position.
            val fresh = incoming.entries[position - incoming.startIndex]
            // Kind, text or input differing at any shared position forces replacement. An
            // encrypted envelope on either side counts as matching text, so a different encryption
            // state alone does not.
            old.kind != fresh.kind ||
                !textsMatch(old.text, fresh.text) ||
                old.inputJson != fresh.inputJson
        }
    }

    /** An encrypted envelope on either side counts as matching the other text. */
    private fun textsMatch(old: String?, fresh: String?): Boolean =
        old == fresh || (old != null && fresh != null && (E2ECrypto.isEnvelope(old) || E2ECrypto.isEnvelope(fresh)))

    /**
     * `404` proves source-file absence only for a session that ever had a
     * source: loaded rows or a published daemon total must not be classified
     * as a brand-new session.
     */
    fun notFoundIsMissing(
        notFound: Boolean,
        paperRows: Int,
        knownTotal: Int,
        lastKnownEntryCount: Int?,
        committedStart: Int,
    ): Boolean = notFound && (
        paperRows > 0 ||
            knownTotal > 0 ||
            (lastKnownEntryCount ?: 0) > 0 ||
            committedStart > 0
        )

    /**
     * A manual refresh is a source-snapshot proof: success means the reader
     * stayed alive across the request and its continuous committed/paper range
     * contains the authoritative total returned by that request.
     */
    fun paperRefreshFeedback(
        reconciled: Boolean,
        sourceMissing: Boolean,
        committedStart: Int,
        committedEnd: Int,
        sourceTotal: Int?,
    ): CodexManualRefreshFeedback = if (reconciled && !sourceMissing && sourceTotal != null &&
        committedStart <= sourceTotal && committedEnd >= sourceTotal
    ) {
        // The total must lie inside the committed range. Example: committed 0..50 accepts a total
        // of 50 but rejects 51.
        CodexManualRefreshFeedback.Success
    } else {
        // An unreconciled request, a missing source or an unknown total all report failure.
        CodexManualRefreshFeedback.Failure
    }

    /**
     * A latest slice must end exactly at total and either overlap the loaded
     * end or, while following, lie past a gap.
     */
    fun acceptsLatestSlice(
        start: Int,
        count: Int,
        total: Int,
        currentEnd: Int,
        following: Boolean,
    ): Boolean = start >= 0 &&
        count > 0 && count <= Int.MAX_VALUE - start && count + start == total &&
        (start <= currentEnd || (following && start - currentEnd > latestWindowGapRecords))

    /** A gap append starts a read unless a failing read already has a retry scheduled. */
    fun gapAppendStartsRead(
        failing: Boolean,
        retryScheduled: Boolean,
    ): Boolean = !failing || !retryScheduled

    /** A watch that never arrived is failure; a late watch is only keepalive. */
    fun keepaliveNeedsRead(
        watchOksBefore: Long,
        watchOksAfterDeadline: Long,
    ): Boolean = watchOksAfterDeadline == watchOksBefore
}
