package com.belmevo.app.ui.codex

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.local.AgentTranscriptCache
import com.belmevo.app.data.model.CCEntry
import com.belmevo.app.data.model.CCTranscriptSlice
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.ui.cc.CCArchiveDirtyRanges
import com.belmevo.app.ui.chat.TranscriptHistoryTransferPolicy
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.coroutines.cancellation.CancellationException

class CodexSessionViewModel(
    internal val api: QuanemexCloudAPI,
) : ViewModel() {
    private var anchored: Boolean = false
    internal var committedStartIndex: Int = 0
    private var detachedTail: DetachedTail? = null
    internal var entriesVersion: Int = 0
    private var localOlderMissingAt: Int? = null
    internal var total: Int = 0
    private var windowJob: Job? = null
    internal val engine: String
    internal val entries: MutableList<CCEntry>
    private val _hasOlder: MutableStateFlow<Boolean>
    val hasOlder: StateFlow<Boolean>
    private val _loadingOlder: MutableStateFlow<Boolean>
    private val _olderPageFailed: MutableStateFlow<Boolean>
    private val _blocks: MutableStateFlow<List<CodexBlock>>
    internal var sessionId: String
    internal val reconcileMutex: Mutex
    internal val archiveDirty: CCArchiveDirtyRanges
    private val _windowDetached: MutableStateFlow<Boolean>
    val windowDetached: StateFlow<Boolean>
    val latestReanchors: StateFlow<Int>

    /** A run of committed entries held apart from the main window, starting at [start]. */
    private class DetachedTail(
        var start: Int,
        val entries: MutableList<CCEntry>,
    ) {
        // Exclusive end index.
        val end: Int
            get() = start + entries.size

        // Clamps to the held size and advances start so indices stay aligned. For example, start
        // 10 with 5 entries and dropFirst(3) gives start 13 with 2 entries.
        fun dropFirst(count: Int) {
            val removed = minOf(count, entries.size)
            entries.subList(0, removed).clear()
            start += removed
        }
    }

    suspend fun loadEarlier(): Int {
        // Waits for any window read to finish before taking the lock, so an older page is never
        // prepended while the window is being replaced.
        windowJob?.join()
        return loadEarlierLocked()
    }

    /**
     * Returns the number of blocks the prepended page added, or 0 when nothing was loaded.
     */
    private suspend fun loadEarlierLocked(): Int = reconcileMutex.withLock {
        if (
            !_hasOlder.value ||
            _loadingOlder.value ||
            committedStartIndex <= 0
        ) {
            return@withLock 0
        }

        _loadingOlder.value = true
        _olderPageFailed.value = false
        val before = committedStartIndex
        val scope = historyScope()
        var addedBlocks = 0
        try {
            // Identity is captured before the suspending read and compared afterwards, so a page
            // read for another session or user is discarded.
            val stableSessionId = sessionId
            val stableSourceUserId = api.currentUserIdForStorage()
            val stableQuestionContextRevision = questionContextRevision
            refreshOlderPageStatus()
            val slice = readEarlierSlice(before)
            currentCoroutineContext().ensureActive()
            // Drop the page if the context changed while it was being read.
            if (
                stableQuestionContextRevision != questionContextRevision ||
                historyScope() != scope
            ) {
                return@withLock 0
            }
            if (
                committedStartIndex != before ||
                stableSessionId != sessionId ||
                stableSourceUserId != api.currentUserIdForStorage()
            ) {
                return@withLock 0
            }
            // Keeps only entries before the current start. For example, before = 100 and
            // startIndex = 60 keeps 40 entries. A slice starting at or after before keeps none.
            val olderEntries = slice.entries.take(maxOf(before - slice.startIndex, 0))
            // A total below the current start, or a gap or overlap, means the page no longer lines
            // up with the window.
            if (
                slice.total < before ||
                !TranscriptHistoryTransferPolicy.contiguous(before, slice.startIndex, olderEntries.size)
            ) {
                _olderPageFailed.value = true
                return@withLock 0
            }

            val committedOlder = CCTranscriptSlice(
                entries = olderEntries,
                startIndex = slice.startIndex,
                total = slice.total,
            )
            // The page is cached before the window changes, so a failure here leaves the window
            // untouched.
            AgentTranscriptCache.saveOlderPage(
                provider = engine,
                sessionId = stableSessionId,
                older = committedOlder,
            )
            // This count is taken first so the added-block count excludes blocks that already
            // existed.
            val blocksBefore = _blocks.value.size
            entries.addAll(0, olderEntries)
            entriesVersion++
            committedStartIndex = maxOf(slice.startIndex, 0)
            localOlderMissingAt = null
            _hasOlder.value = CodexOlderPagePresentation.hasOlder(
                startIndex = committedStartIndex,
            )
            _olderPageFailed.value = false
            rebuild()
            persistCache()
            recoverLoadedMedia()
            addedBlocks = maxOf(_blocks.value.size - blocksBefore, 0)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Errors are shown only when the scope and window start still match the ones this read
            // began with.
            if (
                historyScope() == scope &&
                committedStartIndex == before
            ) {
                when (error) {
                    is CodexSourceMissingException -> markSourceMissing()
                    else -> _olderPageFailed.value = true
                }
            }
        } finally {
            // This also runs on the early returns inside the try, so the loading flag is always
            // cleared.
            _loadingOlder.value = false
            refreshOlderPageStatus()
        }
        addedBlocks
    }

    private fun markHeldWindowDirty() {
        if (entries.isEmpty()) return
        val start = committedStartIndex
        archiveDirty.mark(start until start + entries.size)
    }

    private fun setDetachedTail(value: DetachedTail?) {
        detachedTail = value
        _windowDetached.value = value != null
    }

    private val confirmedEnd: Int
        get() = committedEnd

    /**
     * Not offered again at a start already found missing locally, or while a window read or older
     * load is running.
     */
    val canAttachOlderLocal: Boolean
        get() = anchored &&
            committedStartIndex > 0 &&
            localOlderMissingAt != committedStartIndex &&
            windowJob == null &&
            !_loadingOlder.value

    private val newestCommitted: List<CCEntry>
        get() = detachedTail?.entries ?: entries

    /**
     * Checks the main window first, then the detached tail; null when neither holds the index.
     */
    private fun committedEntry(at: Int): CCEntry? {
        if (at >= committedStartIndex) entries.getOrNull(at - committedStartIndex)?.let { return it }
        val tail = detachedTail ?: return null
        return if (at >= tail.start) tail.entries.getOrNull(at - tail.start) else null
    }

    private fun replaceCommitted(at: Int, entry: CCEntry) {
        val heldIndex = at - committedStartIndex
        if (heldIndex in entries.indices) {
            entries[heldIndex] = entry
        } else {
            detachedTail?.let { tail ->
                val tailIndex = at - tail.start
                if (tailIndex in tail.entries.indices) tail.entries[at - tail.start] = entry
            }
        }
        archiveDirty.mark(at..at)
    }

    /**
     * The main window is always included and the tail only when detached. Both are copied.
     */
    private fun heldRuns(): List<CCTranscriptSlice> = listOfNotNull(
        CCTranscriptSlice(entries.toList(), committedStartIndex, total),
        detachedTail?.let { CCTranscriptSlice(it.entries.toList(), it.start, total) },
    )

    private fun heldRecordsChanged(incoming: CCTranscriptSlice): Boolean =
        heldRuns().any { held -> CodexTranscriptSyncPolicy.cachedWindowChanged(cached = held, incoming = incoming) }

    /**
     * The dirty range is marked before appending, starting at the current committed end.
     */
    private fun appendCommitted(fresh: List<CCEntry>) {
        if (fresh.isEmpty()) return
        val start = committedEnd
        archiveDirty.mark(start until start + fresh.size)
        // While detached, new entries go to the tail and entriesVersion is unchanged because the
        // main window did not change.
        detachedTail?.let { tail ->
            tail.entries.addAll(fresh)
            // The detached tail keeps at most 512 entries; older ones are persisted first.
            val excess = tail.entries.size - 512
            if (excess > 0) {
                // Written before dropping so the dropped dirty entries reach the cache.
                persistCache()
                tail.dropFirst(excess)
            }
            return
        }
        entries.addAll(fresh)
        entriesVersion++
    }

    private fun flushArchive() {
        if (!archiveDirty.isEmpty) persistCache()
    }

    private fun launchWindowRead(block: suspend (() -> Boolean) -> Unit) {
        val stableSession = sessionId
        val stableUser = api.currentUserIdForStorage()
        val stableRevision = questionContextRevision
        val genAtLaunch = CodexInterruptStore.generation
        // Started lazily so windowJob is set before the body runs. The block receives a check that
        // is false once the session, user, revision or interrupt generation changes.
        val job = viewModelScope.launch(start = CoroutineStart.LAZY) {
            block {
                stableRevision == questionContextRevision &&
                    sessionId == stableSession &&
                    api.currentUserIdForStorage() == stableUser &&
                    CodexInterruptStore.generation == genAtLaunch
            }
        }
        windowJob = job
        // Only clears the slot if no newer read has replaced this job.
        job.invokeOnCompletion { if (windowJob === job) windowJob = null }
        job.start()
    }

    private fun publishWindow() {
        entriesVersion++
        _hasOlder.value = CodexOlderPagePresentation.hasOlder(
            startIndex = committedStartIndex,
        )
        rebuild()
    }

}
