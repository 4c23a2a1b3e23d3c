package com.belmevo.app.ui.grok

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.local.GrokTranscriptCache
import com.belmevo.app.data.remote.QuanemexCloudAPI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class GrokChatViewModel : ViewModel() {
    internal lateinit var api: QuanemexCloudAPI

    internal var committedStart = 0
    private var lastPaperSave: GrokPaperSaveKey? = null
    private var windowJob: Job? = null
    internal lateinit var turnLifecycle: GrokTurnLifecycleState
    private var paperAccountId: String = ""

    internal val _open = MutableStateFlow<QuanemexCloudAPI.GrokSession?>(null)
    internal val _blocks = MutableStateFlow<List<GrokBlock>>(emptyList())
    internal val sendQueue = GrokSendQueue(
        scope = viewModelScope,
        blocksFlow = _blocks,
        accountId = ::accountId,
        rawPayloadFor = { it.rawPayload },
        activeSession = { _open.value },
    )
    private val _detachedWindow = MutableStateFlow<GrokDetachedWindow?>(null)
    private val _hasOlder = MutableStateFlow(false)
    private val _loadingOlder = MutableStateFlow(false)
    private var hasLoadedOlderPage = false
    private val _isWorking = MutableStateFlow(false)
    private val _workPhase = MutableStateFlow("Thinking")
    private val _workingSince = MutableStateFlow(0L)
    private val _reanchorEpoch = MutableStateFlow(0)
    internal lateinit var requestScope: GrokHistoryRequestScope
    private var activityRevision = 0

    private fun prependPaper(older: GrokWindowSnapshot) {
        val live = _detachedWindow.value
        if (live == null) {
            apply(
                GrokCachePolicy.prepend(
                    GrokWindowSnapshot(committedStart, _blocks.value.map { it.toCached() }),
                    older,
                ),
            )
            return
        }

        // Skip older turns whose id or source id is already in the detached
        // window, so no renderer key appears twice.
        val existingIds = live.rows
            .flatMapTo(mutableSetOf()) { row -> listOf(row.id, row.sourceId ?: row.id) }
        val olderRows = older.turns.filter { turn ->
            turn.id !in existingIds && (turn.sourceId ?: turn.id) !in existingIds
        }
        // When every older turn is a duplicate, the window and the older slot stay untouched.
        if (olderRows.isEmpty()) return
        _detachedWindow.value = GrokDetachedWindow(
            start = minOf(older.startIndex, live.start),
            rows = olderRows.map { it.toBlock(live = true) } + live.rows,
        )
        refreshOlderSlot()
    }

    private fun mapDetachedRows(transform: (GrokBlock) -> GrokBlock): Boolean {
        val live = _detachedWindow.value ?: return false
        var rendererIdentityChanged = false
        val rows = live.rows.map { row ->
            transform(row).also { updated ->
                if (updated !== row) rendererIdentityChanged = true
            }
        }
        if (rendererIdentityChanged) _detachedWindow.value = live.copy(rows = rows)
        return rendererIdentityChanged
    }

    private fun saveDetachedWindow() {
        val live = _detachedWindow.value ?: return
        val scope = requestScope
        if (!GrokCachePolicy.ownsPaper(
                scope.sessionId, _open.value?.key, paperAccountId, accountId(),
            )
        ) return
        GrokTranscriptCache.saveOlder(
            paperAccountId, scope.sessionId,
            GrokWindowSnapshot(live.start, live.rows.map { it.toCached() }),
            scope.sourceDeviceId,
        )
    }

    // While a detached window is shown, the live rows are trimmed from the
    // head once there are more than 752 of them.
    private fun trimDetachedTail() {
        if (_detachedWindow.value == null) return
        val rows = _blocks.value
        if (rows.size <= 752) return
        val trim = GrokPaperWindowPolicy.detachedTrim(rows)
        if (trim <= 0) return
        // Advancing committedStart by the trimmed count keeps the remaining rows at their absolute
        // indices.
        committedStart += trim
        _blocks.value = rows.drop(trim)
        lastPaperSave = null
    }

    internal fun accountId(): String = api.currentUserIdForStorage() ?: "signed-out"

    // Loads the local page before the paper start and prepends it only if the
    // request scope and the paper start are still the ones it was made for.
    fun attachOlderLocal() {
        // Only one window load runs at a time, and calls made while one is active are ignored.
        if (windowJob?.isActive == true) return
        if (!canAttachOlderLocal()) return
        val cursor = paperStart()
        val scope = requestScope
        windowJob = viewModelScope.launch {
            val page = localOlderPage(cursor) ?: return@launch
            // The page was fetched for this cursor. If the paper start moved meanwhile, prepending
            // it would leave a gap or duplicate rows.
            if (!GrokHistoryRecoveryPolicy.acceptsResponse(this@GrokChatViewModel.requestScope, scope)
                || paperStart() != cursor) return@launch
            hasLoadedOlderPage = true
            prependPaper(page)
            ingestCachedOlderMedia(page)
        }
    }

    fun attachNewerLocal() {
        val live = _detachedWindow.value ?: return
        if (windowJob?.isActive == true) return
        // Absolute index just past the last detached row. Once it reaches committedStart, the
        // detached window touches the live rows and is merged instead of loaded further.
        val cursor = live.start + live.rows.size
        if (cursor >= committedStart) {
            mergeDetached()
            return
        }
        val scope = requestScope
        val accountId = paperAccountId
        windowJob = viewModelScope.launch {
            val page = withContext(Dispatchers.IO) {
                newerLocalPage(accountId, scope, cursor)
            }
            val currentDetached = _detachedWindow.value
            // The reference check discards the page if the detached window was replaced or cleared
            // while it loaded. Appending it then would join rows that are no longer adjacent.
            if (!GrokHistoryRecoveryPolicy.acceptsResponse(requestScope, scope) ||
                currentDetached !== live) return@launch
            // With no newer local page the window cannot be extended, so the view jumps back to
            // the live rows.
            if (page == null) {
                reanchorToLatest()
                return@launch
            }
            _detachedWindow.value = live.copy(
                rows = live.rows + page.turns.map { it.toBlock(live = true) }
            )
            if (cursor + page.turns.size >= committedStart) mergeDetached()
        }
    }

    private fun mergeDetached() {
        val live = _detachedWindow.value ?: return
        // Count of detached rows at or past committedStart. For example, start 100 with 60 rows
        // and committedStart 150 gives 10, and those last 10 rows are dropped because the live
        // rows already cover them.
        val rawOverlap = (live.start + live.rows.size - committedStart).coerceAtLeast(0)
        val ids = _blocks.value.mapTo(mutableSetOf()) { it.id }
        // Drop the detached rows that overlap committedStart and those already
        // present in the live rows, then put the rest in front of them.
        val detachedTail = live.rows
            .dropLast(rawOverlap)
            .filterNot { it.id in ids }
        _detachedWindow.value = null
        committedStart = live.start
        _blocks.value = detachedTail + _blocks.value
        lastPaperSave = null
        refreshOlderSlot()
    }

    // Drops the rows before keepFromId, from the detached window if one is
    // shown, otherwise from the live rows after persisting them.
    fun unloadWindowHead(keepFromId: String) {
        _detachedWindow.value?.let { live ->
            val index = live.rows.indexOfFirst { it.id == keepFromId }
            // -1 (not found) and 0 (already first) both leave nothing to drop.
            if (index <= 0) return
            // archiveStart keeps the lowest start index ever unloaded.
            archiveStart = minOf(archiveStart ?: live.start, live.start)
            _detachedWindow.value = GrokDetachedWindow(live.start + index, live.rows.drop(index))
            refreshOlderSlot()
            return
        }
        val rows = _blocks.value
        val local = rows.indexOfFirst { it.id == keepFromId }
        val removeCount = GrokPaperWindowPolicy.alignedHeadCut(rows, local)
        val key = _open.value?.key ?: return
        if (removeCount <= 0 || !GrokCachePolicy.ownsPaper(
                key, key, paperAccountId, accountId())
        ) return
        // Persist the whole visible paper before discarding any prefix.
        persistCache(key)
        archiveStart = minOf(archiveStart ?: committedStart, committedStart)
        committedStart += removeCount
        _blocks.value = rows.drop(removeCount)
        lastPaperSave = null
        refreshOlderSlot()
    }

    fun unloadWindowTail(fromId: String) {
        _detachedWindow.value?.let { live ->
            val index = live.rows.indexOfFirst { it.id == fromId }
            if (index <= 0) return
            _detachedWindow.value = live.copy(rows = live.rows.take(index))
            return
        }
        val rows = _blocks.value
        val local = rows.indexOfFirst { it.id == fromId }
        val key = _open.value?.key ?: return
        // Draft sessions never get a detached tail.
        if (local <= 0 || GrokNewSessionPolicy.isDraft(key) || !GrokCachePolicy.ownsPaper(
                key, key, paperAccountId, accountId())) return
        // Persist before the rows move so the cache holds the full paper.
        persistCache(key)
        archiveStart = minOf(archiveStart ?: committedStart, committedStart)
        _detachedWindow.value = GrokDetachedWindow(
            start = committedStart,
            rows = rows.take(local),
        )
        // The live rows may keep some of the rows copied into the detached window. mergeDetached
        // later drops that overlap by index and by id.
        val drop = GrokPaperWindowPolicy.detachedSegmentStart(rows, local)
        committedStart += drop
        _blocks.value = rows.drop(drop)
        lastPaperSave = null
        refreshOlderSlot()
    }

    fun reanchorToLatest(): Boolean {
        if (_detachedWindow.value == null) return false
        // Cancelling stops a pending page load from applying to the cleared window.
        windowJob?.cancel()
        _detachedWindow.value = null
        refreshOlderSlot()
        // Bumping the epoch signals observers even when no other state changes.
        _reanchorEpoch.value++
        return true
    }

    fun shrinkWindow(keepFromId: String?, dropFromId: String?) {
        // The tail is cut first, so a tail cut on the live rows leaves a detached window, and the
        // head cut that follows then trims that window rather than the live rows.
        dropFromId?.let(::unloadWindowTail)
        keepFromId?.let(::unloadWindowHead)
    }

    private var archiveStart: Int? = null

    private fun apply(
        snapshot: GrokWindowSnapshot,
        live: Boolean = true,
    ) {
        val blocks = snapshot.turns.map { turn ->
            val block = turn.toBlock(live)
            // Delivery state held by the send queue overrides the cached one and clears any cached
            // error.
            val delivery = sendQueue.liveDelivery(block.id)
            if (delivery != null) block.copy(delivery = delivery, deliveryError = null) else block
        }
        val nextStart = snapshot.startIndex
        // For live snapshots, an identical start and cached rows means nothing is emitted and the
        // older slot is not refreshed.
        if (
                live &&
                GrokWindowSnapshot(
                    committedStart,
                    _blocks.value.map { it.toCached() },
                ) == GrokWindowSnapshot(nextStart, blocks.map { it.toCached() })
        ) return
        committedStart = nextStart
        _blocks.value = blocks
        refreshOlderSlot()
    }

    private fun refreshOlderSlot() {
        val start = paperStart()
        _hasOlder.value = GrokHistoryRecoveryPolicy.showOlderSlot(
            paperStart = start,
            historyVerified = historyVerified,
            canRecover = historyVerified && _blocks.value.isEmpty(),
            loading = _loadingOlder.value,
        )
    }

    internal fun updateTurnLifecycle(next: GrokTurnLifecycleState) {
        activityRevision++
        turnLifecycle = next
        _isWorking.value = next.isWorking
        _workPhase.value = next.label
        _workingSince.value = next.startedAtMs
    }
}
