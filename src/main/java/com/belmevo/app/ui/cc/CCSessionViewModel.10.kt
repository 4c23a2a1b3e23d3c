package com.belmevo.app.ui.cc

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.model.CCEntry
import com.belmevo.app.data.remote.QuanemexCloudAPI
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

// Upper bound on the entries kept in the detached tail.
private const val TAIL_WINDOW = 512

class CCSessionViewModel(
    internal val api: QuanemexCloudAPI,
) : ViewModel() {
    internal val entries: MutableList<CCEntry> = ArrayList()
    internal var committedStartIndex = 0
    private var detachedTail: DetachedTail? = null
    internal var entriesVersion = 0
    private var detachedVersion = 0

    private val _hasOlder = MutableStateFlow(false)
    internal val hasOlder: StateFlow<Boolean> = _hasOlder
    private val _loadingOlder = MutableStateFlow(false)
    internal var sessionId = ""
    internal var historySourceRevision = 0
    private var anchored = false
    internal val archiveDirty = CCArchiveDirtyRanges()

    private var followingLatest = true
    private val _latestReanchors = MutableStateFlow(0)
    private val committedRows = CCCommittedRows()
    private var windowJob: Job? = null
    private var windowHiddenCarry = false
    // Window start at which a local read of older entries found nothing.
    private var localOlderMissingAt: Int? = null

    fun reanchorToLatest(): Boolean {
        val tail = detachedTail ?: return false
        // Re-anchoring adopts the detached tail instead of reading the last page.
        windowJob?.cancel()
        windowJob = null
        // Pending archive writes go out before the entries are replaced.
        flushArchive()
        entries.clear(); entries.addAll(tail.entries)
        entriesVersion++
        committedStartIndex = tail.start
        windowHiddenCarry = tail.hiddenBefore
        setDetachedTail(null)
        localOlderMissingAt = null
        _hasOlder.value = AgentOlderPagePresentation.hasOlder(tail.start)
        rebuild(false)
        _latestReanchors.value = _latestReanchors.value + 1
        return true
    }

    suspend fun locateWindow(index: Int): Boolean {
        if (!anchored || index < 0) return false
        // Capture the read identity before suspending; a session, user or
        // revision change during either IO step discards the result.
        val generation = sessionId
        val userId = api.currentUserIdForStorage()
        val rev = historySourceRevision
        windowJob?.cancel()
        windowJob = null
        val slice = withContext(Dispatchers.IO) { locateAround(generation, index) } ?: return false
        // A slice at index 0 has nothing before it, so no carry is read.
        val carry = if (slice.startIndex <= 0) null else withContext(Dispatchers.IO) { locateCarry(generation, slice) }
        // Checks again after both reads, since either one may have suspended across a switch.
        if (sessionId != generation || api.currentUserIdForStorage() != userId || historySourceRevision != rev) return false
        flushArchive()
        val sliceEnd = slice.startIndex + slice.entries.size
        val committedEnd = getCommittedEnd()
        // A locate that ends before the committed end keeps one bounded page
        // of the current tail detached, trimmed to what follows the slice.
        if (sliceEnd < committedEnd) {
            if (detachedTail == null) {
                val tailEnd = committedStartIndex + entries.size
                // With 600 entries starting at 1000, tailEnd is 1600, n is 512 and the tail starts
                // at 1088.
                val n = minOf(entries.size, TAIL_WINDOW)
                val detachedStart = tailEnd - n
                setDetachedTail(DetachedTail(detachedStart, entries.subList(
                    entries.size - n,
                    entries.size,
                ).toMutableList(), windowCarryBefore(detachedStart)))
            }
            val dt = detachedTail
            if (dt != null) {
                // Trims the tail so it starts exactly at sliceEnd. For example, with start 900 and
                // sliceEnd 950, 50 entries are dropped.
                if (dt.start < sliceEnd) dt.dropFirst(sliceEnd - dt.start)
                if (dt.entries.isEmpty()) setDetachedTail(null)
            }
            detachedVersion++
        } else {
            setDetachedTail(null)
        }
        // Never extend the window past the committed end.
        val atoms = if (sliceEnd > committedEnd) {
            // A slice at 100 with 80 entries and a committed end of 150 keeps 50 entries.
            slice.entries.take(committedEnd - slice.startIndex)
        } else {
            slice.entries
        }
        entries.clear(); entries.addAll(atoms)
        entriesVersion++
        committedStartIndex = slice.startIndex; windowHiddenCarry = carry ?: false
        // A new window gets a fresh local attempt for older entries.
        localOlderMissingAt = null
        _hasOlder.value = AgentOlderPagePresentation.hasOlder(slice.startIndex)
        rebuild(false)
        return true
    }
    /**
     * Absolute lookup: the window's entries come first, then the detached tail. An index before
     * the window start or past both lists gives null.
     */
    private fun committedEntry(at: Int): CCEntry? = entries
        .getOrNull(at - committedStartIndex)
        ?.takeIf { at >= committedStartIndex }
        ?: detachedTail?.takeIf { at >= it.start }?.entries?.getOrNull(at - it.start)
    /**
     * At or before the window start only the carried flag is known. Later positions use the hidden
     * state after the previous row, falling back to the carry when that row has none.
     */
    private fun windowCarryBefore(abs: Int): Boolean = if (abs <= committedStartIndex) {
        windowHiddenCarry
    } else {
        committedRows.hiddenAfter(abs - 1) ?: windowHiddenCarry
    }

    private fun appendCommitted(fresh: List<CCEntry>) {
        if (fresh.isEmpty()) return
        val start = getCommittedEnd()
        // Marks the new entries by absolute index, whether they join the window or the detached
        // tail.
        archiveDirty.mark(start until (start + fresh.size))
        val dt = detachedTail
        if (dt == null) {
            entries.addAll(fresh)
            entriesVersion++
            return
        }
        dt.entries.addAll(fresh)
        detachedVersion++
        // Bound the detached tail; persist before dropping its oldest entries.
        val over = dt.entries.size - TAIL_WINDOW
        if (over > 0) {
            persistCache()
            dt.dropFirst(over)
        }
    }

    private fun flushArchive() {
        if (!archiveDirty.isEmpty()) persistCache()
    }

    // Runs a window read; the block receives a check that the session, user and
    // history revision are still the ones the read started with.
    private fun launchWindowRead(block: suspend (isCurrent: () -> Boolean) -> Unit) {
        val session = sessionId
        val userId = api.currentUserIdForStorage()
        val revision = historySourceRevision
        // The job starts lazily so windowJob and the completion handler are both set before the
        // block can run. viewModelScope dispatches immediately on the main thread, so an eager
        // start could run the body first.
        val job = viewModelScope.launch(start = CoroutineStart.LAZY) {
            block {
                sessionId == session &&
                    api.currentUserIdForStorage() == userId &&
                    historySourceRevision == revision
            }
        }
        windowJob = job
        // Only clears the field if no newer read has replaced this job.
        job.invokeOnCompletion { if (windowJob === job) windowJob = null }
        job.start()
    }

    fun attachOlderLocal() {
        if (!canAttachOlderLocal) return
        val start = committedStartIndex
        val session = sessionId
        launchWindowRead { isCurrent ->
            val page = withContext(Dispatchers.IO) { readOlderPage(session, start) }
            val from = page?.startIndex ?: -1
            val carry = if (from > 0) withContext(Dispatchers.IO) { readCarry(session, from) } else null
            // The result is dropped if the window start moved or an older load is already running.
            if (!isCurrent() || committedStartIndex != start || _loadingOlder.value) return@launchWindowRead
            // Only a page that ends exactly at the window start is attached.
            if (page != null && from < start && page.entries.size + from == start) {
                entries.addAll(0, page.entries)
                entriesVersion++
                committedStartIndex = from
                windowHiddenCarry = carry ?: false
                _hasOlder.value = AgentOlderPagePresentation.hasOlder(from)
                rebuild(false)
                return@launchWindowRead
            }
            localOlderMissingAt = start
        }
    }

    fun attachNewerLocal() {
        val tail = detachedTail
        if (tail == null || windowJob != null) return
        val end = committedStartIndex + entries.size
        // The window reaches the detached tail: merge it back in.
        if (end >= tail.start) {
            // Skips the overlap. With end 1000, a tail starting at 980 and 40 entries, 20 are
            // skipped.
            val skip = minOf(tail.entries.size, end - tail.start)
            entries.addAll(tail.entries.subList(skip, tail.entries.size))
            entriesVersion++
            setDetachedTail(null)
            rebuild(false)
            return
        }
        // Reads at most 240 entries and never past the start of the detached tail.
        val to = minOf(end + 240, tail.start)
        val session = sessionId
        launchWindowRead { isCurrent ->
            val page = withContext(Dispatchers.IO) { readNewerPage(session, end, to) }
            // The result is dropped if the window end moved or the tail was already merged.
            if (!isCurrent() || committedStartIndex + entries.size != end || detachedTail == null) {
                return@launchWindowRead
            }
            // Nothing to read locally, so the detached tail is adopted instead.
            if (page == null) {
                reanchorToLatest()
                return@launchWindowRead
            }
            entries.addAll(page.entries)
            entriesVersion++
            rebuild(false)
        }
    }

    fun unloadWindowHead(index: Int) {
        val start = committedStartIndex
        if (anchored && index > start && index < entries.size + start &&
            !_loadingOlder.value && windowJob == null
        ) {
            flushArchive()
            // Taken before the head is cleared, while the row before index is still in the window.
            windowHiddenCarry = windowCarryBefore(index)
            entries.subList(0, index - start).clear()
            entriesVersion++
            committedStartIndex = index
            // The entries just removed lie before the new start.
            _hasOlder.value = true
            localOlderMissingAt = null
            rebuild(false)
        }
    }

    fun unloadWindowTail(index: Int) {
        val start = committedStartIndex
        val end = entries.size + start
        // Only allowed when not following the latest entries.
        if (anchored && !followingLatest && index > start && index < end && windowJob == null) {
            flushArchive()
            if (detachedTail == null) {
                // An existing detached tail is kept. Otherwise up to 512 of the entries being cut
                // become the tail.
                val n = minOf(end - index, TAIL_WINDOW)
                val detachedStart = end - n
                setDetachedTail(DetachedTail(detachedStart, entries.subList(
                    entries.size - n,
                    entries.size,
                ).toMutableList(), windowCarryBefore(detachedStart)))
                detachedVersion++
            }
            entries.subList(index - start, entries.size).clear()
            entriesVersion++
            rebuild(false)
        }
    }

    fun shrinkWindow(keepFrom: Int, keepTo: Int) {
        val start = committedStartIndex
        val end = entries.size + start
        val from = maxOf(start, keepFrom)
        val to = minOf(end, keepTo)
        // Acts only when the kept range is non-empty and smaller than the window.
        if (anchored && from < to && (from > start || to < end)) {
            windowJob?.cancel()
            windowJob = null
            flushArchive()
            // The tail is cut before the head because to - start is measured from the old
            // committedStartIndex.
            if (to < end) {
                if (detachedTail == null) {
                    val n = minOf(end - to, TAIL_WINDOW)
                    val detachedStart = end - n
                    setDetachedTail(DetachedTail(detachedStart, entries.subList(
                        entries.size - n,
                        entries.size,
                    ).toMutableList(), windowCarryBefore(detachedStart)))
                }
                entries.subList(to - start, entries.size).clear()
                detachedVersion++
            }
            if (from > start) {
                windowHiddenCarry = windowCarryBefore(from)
                entries.subList(0, from - start).clear()
                committedStartIndex = from
                _hasOlder.value = true
                localOlderMissingAt = null
            }
            entriesVersion++
            rebuild(false)
        }
    }

    val windowStart: Int get() = committedStartIndex
}
