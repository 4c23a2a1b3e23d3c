package com.belmevo.app.ui.cursor

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.util.L10n
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Connection status plus per-session streams, transcript windowing and sidebar - UI state only.
 */
class CursorConnectionViewModel : ViewModel() {

    private var rebuildingEpoch = false

    private var userExpanded = false

    private val _active = MutableStateFlow(false)

    private val _state = MutableStateFlow<CursorSessionState?>(null)
    val state: StateFlow<CursorSessionState?> = _state
    private val streamStates = mutableMapOf<String, CursorSessionState>()

    private val _hasOlder = MutableStateFlow(false)
    private val _paperLoading = MutableStateFlow(false)
    private val _windowStart = MutableStateFlow(0)

    /** Detached browse window，与底部 [_state] 分离。 */
    private val _detachedWindow = MutableStateFlow<CursorDetachedWindow?>(null)
    private val _reanchorEpoch = MutableStateFlow(0)

    private val connectionReducer = CursorConnectionReducer()

    private var olderHistoryCode: String? = null
    private val _olderHistoryFailure = MutableStateFlow<String?>(null)

    private var windowSettled = false

    /** 把检视窗中底窗尚未包含的块接回 [target] 的底窗，并关闭检视窗。 */
    private fun joinDetachedWindow(target: String) {
        // Nothing to join without a browse window or a stream for target; both cases leave state
        // untouched.
        val dw = _detachedWindow.value ?: return
        val state = streamStates[target] ?: return
        val liveIds = state.transcript.map { it.id }.toSet()
        // Skip blocks the bottom window already holds, so overlapping ids are not shown twice.
        val olderBlocks = dw.blocks.filter { it.id !in liveIds }
        streamStates[target] = state.copy(
            transcript = olderBlocks + state.transcript,
            oldestSequence = listOfNotNull(dw.oldest, state.oldestSequence).minOrNull(),
            blockSequences = dw.sequences.filterKeys { id -> olderBlocks.any { it.id == id } } +
                state.blockSequences,
        )
        _detachedWindow.value = null
        publishStreams()
        refreshTranscriptWindow()
    }

    private fun dropDetachedWindow() {
        windowJob?.cancel()
        _detachedWindow.value = null
    }

    /**
     * 丢弃 [keepFromId] 之前的块：有检视窗时截检视窗，否则截底窗。
     */
    fun unloadWindowHead(keepFromId: String) {
        val target = executionTargetId()
        val dw = _detachedWindow.value
        if (dw != null) {
            val drop = dw.blocks.indexOfFirst { it.id == keepFromId }
            // -1 (id not found) and 0 (nothing before it) both leave the window unchanged.
            if (drop <= 0) return
            val newBlocks = dw.blocks.drop(drop)
            val live = streamStates[target] ?: return
            // Wraps the browse window's blocks in a state only so firstSequenceFrom can read the
            // sequence at drop; returns unchanged if the live stream has no session.
            val liveCombined = CursorSessionState(
                session = live.session ?: return,
                transcript = dw.blocks,
                blockSequences = dw.sequences,
            )
            // The sequence of the first kept block becomes the window's new oldest bound.
            val newOldest = CursorProtectedEvent.firstSequenceFrom(liveCombined, drop) ?: return
            _detachedWindow.value = dw.copy(
                blocks = newBlocks,
                oldest = newOldest,
                sequences = dw.sequences.filterKeys { id -> newBlocks.any { it.id == id } },
            )
        } else {
            val state = streamStates[target] ?: return
            val drop = state.transcript.indexOfFirst { it.id == keepFromId }
            val trimmed = CursorProtectedEvent.dropHead(state, drop) ?: return
            streamStates[target] = trimmed
        }
        publishStreams()
        refreshTranscriptWindow()
    }

    /**
     * 丢弃 [fromId] 起的块；无检视窗时把底窗中其前的块拆为检视窗。
     */
    fun unloadWindowTail(fromId: String) {
        val target = executionTargetId()
        val dw = _detachedWindow.value
        if (dw != null) {
            val cut = dw.blocks.indexOfFirst { it.id == fromId }
            // Cutting at 0 would empty the window, so that and a missing id are ignored.
            if (cut <= 0) return
            val liveState = streamStates[target] ?: return
            val combined = CursorSessionState(
                session = liveState.session ?: return,
                transcript = dw.blocks,
                blockSequences = dw.sequences,
            )
            // newest records where the dropped tail began, so later loads know where the browse
            // window now ends.
            val sequenceAfterCut = CursorProtectedEvent.firstSequenceFrom(combined, cut) ?: return
            val kept = dw.blocks.take(cut)
            _detachedWindow.value = dw.copy(
                blocks = kept,
                newest = sequenceAfterCut,
                sequences = dw.sequences.filterKeys { id -> kept.any { it.id == id } },
            )
            // Only the browse window changed, so the bottom window's row range is not recomputed.
            publishStreams()
            return
        }
        val state = streamStates[target] ?: return
        val cut = state.transcript.indexOfFirst { it.id == fromId }
        if (cut <= 0) return
        val sequenceAfterCut = CursorProtectedEvent.firstSequenceFrom(state, cut) ?: return
        val kept = state.transcript.take(cut)
        // The blocks before fromId become a new browse window that inherits the bottom window's
        // oldest bound.
        _detachedWindow.value = CursorDetachedWindow(
            blocks = kept,
            oldest = state.oldestSequence,
            newest = sequenceAfterCut,
            sequences = state.blockSequences.filterKeys { id -> kept.any { it.id == id } },
        )
        // The bottom window keeps blocks from the policy's segment start; a null result leaves it
        // as it was.
        val trimmed = CursorProtectedEvent.dropHead(
            state,
            CursorPaperWindowPolicy.detachedSegmentStart(state.transcript, cut),
        )
        if (trimmed != null) streamStates[target] = trimmed
        publishStreams()
        refreshTranscriptWindow()
    }

    /** 检视窗打开时按策略削减 [target] 底窗的头部块。 */
    private fun trimDetachedLive(target: String) {
        if (_detachedWindow.value == null) return
        val state = streamStates[target] ?: return
        val trim = CursorPaperWindowPolicy.detachedTrim(state.transcript)
        if (trim > 0) {
            val trimmed = CursorProtectedEvent.dropHead(state, trim)
            if (trimmed != null) streamStates[target] = trimmed
        }
    }

    /** 关闭检视窗回到底窗；无检视窗时返回 false。 */
    fun reanchorToLatest(): Boolean {
        if (_detachedWindow.value == null) return false
        windowJob?.cancel()
        _detachedWindow.value = null
        publishStreams()
        refreshTranscriptWindow()
        // Bumped after the refresh so observers of the epoch see the rebuilt bottom window.
        _reanchorEpoch.value += 1
        return true
    }

    fun isRebuildingPaper(): Boolean = rebuildingEpoch

    fun shrinkWindow(keepFromId: String?, dropFromId: String?) {
        // Tail first: with no browse window the tail cut can create one, and the head cut then
        // trims that window rather than the bottom window.
        dropFromId?.let { unloadWindowTail(it) }
        keepFromId?.let { unloadWindowHead(it) }
    }

    private var localFloor: Long? = null

    private var archiveGen: String? = null
    private var lastPaperSignature: String? = null
    private var windowInitialized = false
    private var windowJob: Job? = null

    private fun recordOlderHistoryFailure(code: String?, error: Throwable) {
        olderHistoryCode = code
        _olderHistoryFailure.value = CursorOlderHistoryPolicy.failedText(
            code,
            connectionReducer.phase,
            CursorHistoryFailurePolicy.isPhoneOffline(error),
            L10n.isZh,
        )
    }

    private fun resetTranscriptWindow() {
        windowJob?.cancel()
        windowJob = null
        _detachedWindow.value = null
        localFloor = null
        archiveGen = null
        windowSettled = false
        windowInitialized = false
        userExpanded = false
        lastPaperSignature = null
        _paperLoading.value = false
        _windowStart.value = 0
        _hasOlder.value = false
    }

    private fun refreshTranscriptWindow() {
        val rows = CursorTranscriptPresentation.rows(_state.value?.transcript.orEmpty(), L10n.isZh)
        // Row indices of user turns, passed to the policy for choosing a start row.
        val all = rows.indices.filter { rows[it].kind == "user" }
        _windowStart.value = CursorTranscriptWindowPolicy.windowStart(
            rows.size,
            _windowStart.value,
            windowSettled,
            userExpanded,
            windowInitialized,
            all,
        )
        // Set after the first computation so the policy can tell an initial layout from later
        // refreshes.
        windowInitialized = true
        // Older content exists if rows above the window start are hidden, a paging cursor exists,
        // the server reports more, or local history can be attached.
        _hasOlder.value = if (CursorTranscriptWindowPolicy.hasOlder(_windowStart.value)) {
            true
        } else if (_state.value?.olderCursor != null) {
            true
        } else {
            _state.value?.serverHasOlder == true || canAttachOlderLocal()
        }
    }

    // --- list poll -----------------------------------

    private var listPollJob: Job? = null

    private fun startListPoll() {
        // Only one poll loop runs; a restart replaces the previous one.
        listPollJob?.cancel()
        if (CursorSidebarSyncPolicy.shouldLivePollList()) {
            listPollJob = viewModelScope.launch {
                if (!_active.value) return@launch
                // The first fetch waits a full interval; _active is checked again after each
                // refresh so deactivation skips the next delay.
                delay(30_000L)
                while (_active.value) {
                    refreshOnce(CursorSidebarSyncPolicy.ListFetchReason.ENTER)
                    if (!_active.value) break
                    delay(30_000L)
                }
            }
            return
        }
        listPollJob = viewModelScope.launch {
            if (!_active.value) return@launch
            delay(30_000L)
            while (_active.value) {
                refreshOnce(CursorSidebarSyncPolicy.ListFetchReason.HEARTBEAT)
                if (!_active.value) break
                delay(30_000L)
            }
        }
    }

}
