package com.belmevo.app.ui.codex

import androidx.lifecycle.ViewModel
import com.belmevo.app.data.model.CCEntry
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.util.L10n
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class CodexSessionViewModel(private val api: QuanemexCloudAPI) : ViewModel() {

    private val entries = mutableListOf<CCEntry>()
    private val heldPaperFrames = CodexHistoryFrameBuffer()
    private val streamText = sortedMapOf<Int, StringBuilder>()
    private val streamThinking = sortedMapOf<Int, StringBuilder>()
    private val pending = mutableListOf<PendingBubble>()
    private val settledCanonicalUserIndexes = mutableSetOf<Int>()
    private val _attaching = MutableStateFlow(false)
    private var isPinnedToBottom: Boolean = true

    private var windowJob: Job? = null
    private var detachedTail: DetachedTail? = null
    private var localOlderMissingAt: Int? = null

    private val _sourceMissing = MutableStateFlow(false)
    private val _hasOlder = MutableStateFlow(false)
    private val _loadingOlder = MutableStateFlow(false)
    private val _olderPageFailed = MutableStateFlow(false)

    private val _transcriptStatus = MutableStateFlow<String?>(null)

    private val _latestReanchors = MutableStateFlow(0)

    private var sessionId: String = ""

    private var anchored = false

    private var committedStartIndex = 0

    /** Prepend the older local range, moving the committed start with it. */
    fun attachOlderLocal() {
        if (!canAttachOlderLocal) return
        val originalStart = committedStartIndex
        val sessionId = sessionId
        launchWindowRead { isCurrent ->
            val slice = withContext(Dispatchers.IO) {
                readOlderPage(sessionId, originalStart)
            }
            // Drop the result if the window was replaced, its start moved, or a remote older load
            // began during the read.
            if (!isCurrent() || committedStartIndex != originalStart || _loadingOlder.value) return@launchWindowRead
            val newStart = slice?.startIndex ?: -1
            // The older slice must start before the window and end exactly at its start, with no
            // gap or overlap. For example, a start of 300 accepts a slice starting at 60 with 240
            // entries. Any other shape records the start as missing.
            if (slice == null || newStart >= originalStart || slice.entries.size + newStart != originalStart) {
                localOlderMissingAt = originalStart
                return@launchWindowRead
            }
            entries.addAll(0, slice.entries)
            committedStartIndex = newStart
            publishWindow()
        }
    }

    /** Attach the detached tail, first reading the local gap before it if there is one. */
    fun attachNewerLocal() {
        val tail = detachedTail
        if (tail == null || windowJob != null) return
        val end = committedStartIndex + entries.size
        if (end >= tail.start) {
            // The tail may overlap the window end, so its overlapping prefix is skipped. For
            // example, an end of 500 and a tail start of 480 skip 20 tail entries.
            val drop = minOf(tail.entries.size, end - tail.start)
            entries.addAll(tail.entries.subList(drop, tail.entries.size))
            detachedTail = null
            publishWindow()
            return
        }
        // Each read covers at most 240 entries and never goes past the tail start, so it can take
        // several calls to close the gap.
        val endLimit = minOf(end + 240, tail.start)
        val sessionId = sessionId
        launchWindowRead { isCurrent ->
            val slice = withContext(Dispatchers.IO) {
                readNewerPage(sessionId, end, endLimit)
            }
            // Ignore the result if the window end moved or the tail was already attached or
            // dropped.
            if (!isCurrent() || committedStartIndex + entries.size != end || detachedTail == null) return@launchWindowRead
            if (slice == null) {
                // If the gap cannot be read, jump straight to the tail instead of leaving a hole.
                reanchorToLatest()
                return@launchWindowRead
            }
            entries.addAll(slice.entries)
            publishWindow()
        }
    }

    fun unloadWindowHead(index: Int) {
        val start = committedStartIndex
        val end = start + entries.size
        // The index must be strictly inside the window so at least one entry remains.
        if (!anchored || index <= start || index >= end || _loadingOlder.value || windowJob != null) return
        flushArchive()
        entries.subList(0, index - start).clear()
        committedStartIndex = index
        localOlderMissingAt = null
        publishWindow()
    }

    fun unloadWindowTail(index: Int) {
        val start = committedStartIndex
        val currentEnd = start + entries.size
        // The tail is only unloaded when not pinned to the bottom and the window lies within
        // confirmed entries.
        if (!anchored || isPinnedToBottom || index <= start || index >= currentEnd || currentEnd > confirmedEnd || windowJob != null) return
        flushArchive()
        if (detachedTail == null) {
            // Up to the last 512 entries are kept as the detached tail. For example, an end of
            // 1000 and an index of 300 keep entries 488 through 999.
            val retained = minOf(currentEnd - index, 512)
            val sliceStart = currentEnd - retained
            detachedTail = DetachedTail(sliceStart, entries.subList(entries.size - retained, entries.size).toMutableList())
        }
        entries.subList(index - start, entries.size).clear()
        publishWindow()
    }

    fun reanchorToLatest(): Boolean {
        val tail = detachedTail ?: return false
        windowJob?.cancel()
        windowJob = null
        flushArchive()
        entries.clear()
        entries.addAll(tail.entries)
        committedStartIndex = tail.start
        detachedTail = null
        localOlderMissingAt = null
        publishWindow()
        _latestReanchors.value += 1
        return true
    }

    /** Re-centres the window on the local page around [index]; false if unavailable or stale. */
    suspend fun locateWindow(index: Int): Boolean {
        if (!anchored || index < 0) return false
        val requestSessionId = sessionId
        val requestUserId = api.currentUserIdForStorage()
        val requestRevision = questionContextRevision
        windowJob?.cancel()
        windowJob = null
        val slice = withContext(Dispatchers.IO) {
            readAroundIndex(requestSessionId, index)
        } ?: return false
        // Discard the slice if the session, user or question revision changed during the read.
        if (
            sessionId != requestSessionId ||
            api.currentUserIdForStorage() != requestUserId ||
            questionContextRevision != requestRevision
        ) return false
        flushArchive()
        val sliceStart = slice.startIndex
        val sliceEnd = sliceStart + slice.entries.size
        val confirmedTotal = confirmedEnd
        // The new window ends before the confirmed end, so a tail is kept (reusing the existing
        // one or built from the current window's last 512 entries). It is trimmed to start at the
        // slice end.
        if (sliceEnd < confirmedTotal) {
            if (detachedTail == null) {
                val retained = minOf(entries.size, 512)
                val start = committedStartIndex + entries.size - retained
                detachedTail = DetachedTail(start, entries.subList(entries.size - retained, entries.size).toMutableList())
            }
            detachedTail?.let { tail ->
                if (tail.start < sliceEnd) tail.dropFirst(sliceEnd - tail.start)
                if (tail.entries.isEmpty()) detachedTail = null
            }
        } else {
            detachedTail = null
        }
        entries.clear()
        // Entries past the confirmed end are cut. For example, a slice starting at 900 with 200
        // entries and a confirmed end of 1000 keeps 100.
        val suffixDrop = if (sliceEnd > confirmedTotal) confirmedTotal - sliceStart else slice.entries.size
        entries.addAll(slice.entries.take(suffixDrop))
        committedStartIndex = sliceStart
        localOlderMissingAt = null
        publishWindow()
        return true
    }

    private suspend fun archivedQuestionBefore(entityId: String, endIndex: Int): ArchivedQuestion {
        // There is nothing before index 0, which counts as found with no block.
        if (endIndex <= 0) return ArchivedQuestion(found = true, block = null)
        return withContext(Dispatchers.IO) { scanArchivedQuestion(entityId, endIndex) }
    }

    fun shrinkWindow(keepFrom: Int, keepTo: Int) {
        val start = committedStartIndex
        val end = committedStartIndex + entries.size
        val effectiveStart = keepFrom.coerceAtLeast(start)
        // The kept range is clamped to the window and to the confirmed end.
        val effectiveEnd = keepTo.coerceAtMost(end).coerceAtMost(confirmedEnd)
        // Nothing happens when the range is empty or would keep the whole window.
        if (!anchored || effectiveStart >= effectiveEnd || (effectiveStart == start && effectiveEnd == end)) return
        windowJob?.cancel()
        windowJob = null
        flushArchive()
        if (effectiveEnd < end) {
            if (detachedTail == null) {
                val retained = minOf(end - effectiveEnd, 512)
                detachedTail = DetachedTail(end - retained, entries.subList(entries.size - retained, entries.size).toMutableList())
            }
            entries.subList(effectiveEnd - start, entries.size).clear()
        }
        if (effectiveStart > start) {
            entries.subList(0, effectiveStart - start).clear()
            committedStartIndex = effectiveStart
            localOlderMissingAt = null
        }
        publishWindow()
    }

    private fun retireWindow() {
        windowJob?.cancel()
        windowJob = null
        detachedTail = null
        localOlderMissingAt = null
    }

    private fun refreshOlderPageStatus() {
        if (entries.isEmpty() || _attaching.value) return
        if (_sourceMissing.value) {
            _transcriptStatus.value = L10n.codexTranscriptSourceMissing
            return
        }
        val slot = CodexOlderPagePresentation.slot(
            _hasOlder.value,
            _loadingOlder.value,
            _olderPageFailed.value
        )
        val ownedStatuses = setOf(
            L10n.codexTranscriptLoadingOlder,
            L10n.codexTranscriptOlderHint,
            L10n.codexTranscriptOlderFailed,
            L10n.codexTranscriptSourceMissing
        )
        _transcriptStatus.value = when (slot) {
            CodexOlderPagePresentation.Slot.Loading -> L10n.codexTranscriptLoadingOlder
            CodexOlderPagePresentation.Slot.Hint -> null
            CodexOlderPagePresentation.Slot.Failed -> L10n.codexTranscriptOlderFailed
            // Hidden clears only the statuses this method sets, and keeps any other status.
            CodexOlderPagePresentation.Slot.Hidden -> _transcriptStatus.value?.takeUnless { it in ownedStatuses }
        }
    }

    private fun clearStreaming() {
        streamText.clear()
        streamThinking.clear()
        heldPaperFrames.settleStreaming()
    }

    private fun clearMatchedPending() {
        if (pending.isEmpty()) return
        val regions = buildList {
            // The window and the detached tail are matched separately, each with its own absolute
            // start index.
            this += committedStartIndex to entries
            detachedTail?.let { tail -> this += tail.start to tail.entries }
        }
        for ((regionStart, regionEntries) in regions) {
            if (pending.isEmpty()) return
            for (bubbleId in CodexPendingSettlement.match(
                regionStart,
                regionEntries,
                pending.map { entry ->
                    CodexPendingSettlement.Pending(
                        entry.id,
                        entry.text,
                        entry.canonicalEntryFloor,
                        entry.deliveryStatus.state
                    )
                },
                settledCanonicalUserIndexes
            )) settlePendingBubble(bubbleId)
        }
    }

    private class ArchivedQuestion(val found: Boolean, val block: CodexBlock?)

    /**
     * The start is an absolute entry index, and the end is exclusive.
     */
    private class DetachedTail(var start: Int, val entries: MutableList<CCEntry>) {
        val end: Int
            get() = start + entries.size

        /**
         * The count is clamped to the size, and the start advances by the number actually removed.
         */
        fun dropFirst(count: Int) {
            val dropCount = minOf(count, entries.size)
            entries.subList(0, dropCount).clear()
            start += dropCount
        }
    }
}
