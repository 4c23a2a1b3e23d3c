package com.belmevo.app.ui.cc

import androidx.lifecycle.ViewModel
import com.belmevo.app.data.model.AgentWorkContext
import com.belmevo.app.data.model.CCEntry
import com.belmevo.app.data.model.CCTranscriptSlice
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.service.PushReadEvidence
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

// This file is an excerpt of CCSessionViewModel. It holds the part that reads the
// session history in batches and reconciles the local window with it.
// Members used here and declared in other parts of the class:
//   private fun getCommittedEnd(): Int
//   private fun sourceRecordWasSeen(): Boolean
//   private fun resetHistorySource()
//   private fun markHeldWindowDirty()
//   private fun invalidateArchive()
//   fun decryptEntry(entry: CCEntry): CCEntry
//   private fun invalidateOnShrink(total: Int, previousEnd: Int)
//   private fun setDetachedTail(value: DetachedTail?)
//   private fun committedEntry(at: Int): CCEntry?
//   private fun appendCommitted(fresh: List<CCEntry>)
//   private fun flushArchive()
//   private fun refreshOlderPageStatus()
//   private fun clearStreaming()
//   private fun clearMatchedPending()
//   private class DetachedTail
class CCSessionViewModel : ViewModel() {
    var sessionId: String = ""
    lateinit var engine: String
    private lateinit var api: QuanemexCloudAPI

    private val entries = mutableListOf<CCEntry>()
    private var entriesVersion = 0
    // First transcript row retained by the window.
    private var committedStartIndex: Int = 0
    private var detachedTail: DetachedTail? = null
    private var windowHiddenCarry = false
    private var localOlderMissingAt: Int? = null
    // Revision of the history source; a read started under another revision is out of scope.
    private var historySourceRevision: Int = 0
    private val _hasOlder = MutableStateFlow(false)
    val hasOlder: StateFlow<Boolean> = _hasOlder
    private val _syncState: MutableStateFlow<CCSyncState>
    // Latch on the first successful refresh.
    private var anchored = false
    private var followingLatest = false

    // Total transcript rows from the last history read.
    private var total: Int = 0
    private var lastKnownEntryCount: Int? = null

    // Rows of an unfinished batched read, keyed by the scope they were read under.
    private var stagedHistoryRead: Pair<String, CCHistoryReadBatch<CCEntry>>? = null

    // First page is tiny; scrolling toward older loads more.
    private val kInitialWindow: Int

    // The resident copy was repainted from the local store, not fetched live.
    private var paintedFromCache = false

    /**
     * Retain bounded byte-range batches while one logical history read is in
     * flight. A failed read may keep its staged rows for the next attempt.
     */
    private suspend fun readHistoryBatch(
        from: Int,
        tail: Int?,
        bigGapSwap: Boolean = false,
    ): CCTranscriptSlice {
        val sid = sessionId
        val userId = api.currentUserIdForStorage()
        val context = api.workDevices.context(engine)
        val revision = historySourceRevision
        val scopeKey = "$userId|$context|$sid|$revision"
        // A tail read is a single request, and any partial batched read is abandoned.
        if (tail != null) {
            stagedHistoryRead = null
            val slice = api.getCCTranscriptSlice(sid, 0, engine, tailItems = tail)
            currentCoroutineContext().ensureActive()
            // Throws CCHistoryScopeChanged if the session, user, context or revision changed
            // during the await, so stale rows are never applied.
            verifyScope(sid, userId, context, revision)
            // notFound is only an error once the source record was seen. Before that, the empty
            // slice is returned as is.
            if (slice.notFound && sourceRecordWasSeen()) {
                throw CCTranscriptSourceMissing()
            }
            return slice
        }
        val staged = stagedHistoryRead
        // Staged rows are reused only under the same user, context, session and revision and the
        // same start index. Any other read starts fresh from `from`.
        if (staged == null || staged.first != scopeKey || staged.second.fromIndex != from) {
            stagedHistoryRead = null
        }
        val batch = stagedHistoryRead?.second ?: CCHistoryReadBatch(from)
        try {
            while (true) {
                val slice = api.getCCTranscriptSlice(
                    sid, batch.endIndex, engine, maxLimit = 240)
                currentCoroutineContext().ensureActive()
                verifyScope(sid, userId, context, revision)
                if (slice.notFound && sourceRecordWasSeen()) {
                    throw CCTranscriptSourceMissing()
                }
                batch.receive(slice.entries, slice.startIndex, slice.total)
                // Staging after every batch lets a later failure keep the rows read so far for the
                // next attempt.
                stagedHistoryRead = scopeKey to batch
                lastKnownEntryCount = maxOf(lastKnownEntryCount ?: slice.total, slice.total)
                // With bigGapSwap, a live-tail read stops once its target is more than 2000 rows
                // past from (from 100, target 2200 gives 2100). The caller then switches to a tail
                // read.
                if (bigGapSwap && batch.target != null &&
                    batch.target!! - from > 2000
                ) {
                    throw CCTranscriptBigGap()
                }
                if (batch.complete) break
            }
        } catch (error: Throwable) {
            // The caller restarts with a tail read from 0, so partial rows from this start index
            // are useless.
            if (error is CCTranscriptBigGap) {
                stagedHistoryRead = null
                throw error
            }
            if (scopeIsCurrent(sid, userId, context, revision)) {
                // The scope is unchanged, so CCReadHold decides what survives the failure. Staged
                // rows from another scope are never touched.
                val retained = CCReadHold.stagedAfterFailedRead(batch, error)
                stagedHistoryRead = retained?.let { scopeKey to it }
            } else if (stagedHistoryRead?.first == scopeKey) {
                stagedHistoryRead = null
            }
            throw error
        }
        stagedHistoryRead = null
        return CCTranscriptSlice(
            batch.rows.toList(), from, batch.target!!)
    }

    private fun scopeIsCurrent(
        sid: String,
        userId: String,
        context: AgentWorkContext,
        revision: Int,
    ): Boolean = sessionId == sid &&
        api.currentUserIdForStorage() == userId &&
        api.workDevices.context(engine) == context &&
        historySourceRevision == revision

    private fun verifyScope(
        sid: String,
        userId: String,
        context: AgentWorkContext,
        revision: Int,
    ) {
        if (!scopeIsCurrent(sid, userId, context, revision)) {
            throw CCHistoryScopeChanged()
        }
    }

    private suspend fun reconcileLocked(forceFull: Boolean): Boolean {
        val cacheEnd = getCommittedEnd()
        val fetchedVersion = PushReadEvidence.capture("cc", sessionId)
        // A tail read is used only for a first load into an empty, unanchored window.
        val tailLimit = kInitialWindow.takeIf { !forceFull && !anchored && entries.isEmpty() }
        // A cache-painted window re-reads its last row to check it against the live source. With
        // start 10 and end 50, the read begins at 49.
        val batchFrom = if (forceFull || !anchored) {
            0
        } else if (paintedFromCache) {
            (getCommittedEnd() - 1).coerceAtLeast(committedStartIndex)
        } else {
            getCommittedEnd()
        }
        val followingLiveTail = tailLimit == null && !forceFull && anchored &&
            followingLatest && detachedTail == null && entries.isNotEmpty()
        var bigGap = false
        val slice = try {
            readHistoryBatch(batchFrom, tailLimit, followingLiveTail)
        } catch (_: CCTranscriptBigGap) {
            bigGap = true
            // bigGap later forces a full window replacement and an archive flush.
            readHistoryBatch(0, kInitialWindow)
        }

        // Byte-range appends cannot cover a line edit below the boundary.
        if (paintedFromCache && !forceFull && anchored && !bigGap) {
            val overlapStart = maxOf(committedStartIndex, slice.startIndex)
            val overlapEnd = minOf(getCommittedEnd(), slice.startIndex + slice.entries.size)
            var drift = false
            for (i in overlapStart until overlapEnd) {
                val e = committedEntry(i) ?: continue
                val s = decryptEntry(slice.entries[i - slice.startIndex])
                if (e.kind != s.kind || e.text != s.text || e.inputJson != s.inputJson) {
                    drift = true; break
                }
            }
            if (drift) {
                // Stale cached rows placed beneath the older-history boundary.
                resetHistorySource()
                // The forced rerun skips this check, so it recurses at most once.
                invalidateArchive(); return reconcileLocked(true)
            }
        }

        // cacheEnd was taken before the read, so a shrink is measured against the earlier window.
        invalidateOnShrink(slice.total, cacheEnd)

        if (tailLimit == null && !bigGap && !forceFull && anchored && entries.isNotEmpty() &&
            slice.startIndex > committedStartIndex
        ) {
            if (slice.startIndex > getCommittedEnd()) {
                // A windowed response must connect to the current window. Do not
                // expose the old edge beside a newer range and call it complete.
                throw IllegalStateException("cc_history_gap")
            }
            // These rows are already held. With end 50 and slice start 49, the first row is
            // dropped.
            val skip = getCommittedEnd() - slice.startIndex
            val fresh = slice.entries.drop(skip).map { decryptEntry(it) }
            if (fresh.any { it.kind == "assistant_text" }) clearStreaming()
            appendCommitted(fresh)
        } else {
            // Clearing the window for an empty slice while rows exist would lose history, so this
            // fails instead.
            if (slice.entries.isEmpty() && slice.total != 0) {
                throw IllegalStateException("cc_history_incomplete")
            }
            if (bigGap) flushArchive()
            entries.clear()
            entries.addAll(slice.entries.map { decryptEntry(it) })
            committedStartIndex = slice.startIndex
            setDetachedTail(null)
            windowHiddenCarry = false
            localOlderMissingAt = null
            markHeldWindowDirty(); clearStreaming()
        }
        entriesVersion += 1
        total = slice.total
        // A count below the previous window end is a real shrink; otherwise keep
        // the highest count seen.
        val retainedCount = if (total < cacheEnd) {
            total
        } else {
            maxOf(lastKnownEntryCount ?: total, total)
        }
        lastKnownEntryCount = retainedCount
        anchored = true
        _hasOlder.value = AgentOlderPagePresentation.hasOlder(committedStartIndex)
        clearMatchedPending()
        // Interrupted is left for other code to clear.
        if (_syncState.value != CCSyncState.Interrupted) {
            _syncState.value = CCSyncState.Live
        }
        // Read evidence is reported only when the window reaches the total. The version was
        // captured before the read.
        if (entries.isNotEmpty() && getCommittedEnd() >= total) {
            PushReadEvidence.fetched(fetchedVersion)
        }
        refreshOlderPageStatus()
        return true
    }

}
