package com.belmevo.app.ui.cursor

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.crypto.E2EKeyStore
import com.belmevo.app.data.local.PreferencesManager
import com.belmevo.app.data.remote.QuanemexCloudAPI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

class CursorConnectionViewModel(
    internal val api: QuanemexCloudAPI,
    private val keyStore: E2EKeyStore,
    private val prefs: PreferencesManager,
    internal val store: CursorSessionStore
) : ViewModel() {
    /** Archive generation the local floor was read from. */
    private var archiveGen: String? = null
    /** Oldest sequence still held in the local frame archive. */
    private var localFloor: Long? = null
    /**
     * Captured before each archive read and compared after it; a different value means the result
     * belongs to an earlier stream and is dropped.
     */
    @Volatile internal var streamGeneration: Long = 0L
    private var windowJob: Job? = null

    internal val _detachedWindow = MutableStateFlow<CursorDetachedWindow?>(null)
    internal val streamStates: MutableMap<String, CursorSessionState> = mutableMapOf()

    companion object

    /** Oldest sequence currently drawn: the detached window's, else the live stream's. */
    private fun paperOldest(): Long? =
        _detachedWindow.value?.oldest ?: streamStates[executionTargetId()]?.oldestSequence

    fun canAttachOlderLocal(): Boolean {
        val floor = localFloor ?: return false
        val oldest = paperOldest() ?: return false
        // Older frames exist locally only while the floor is below the drawn oldest, e.g. a floor
        // of 100 with an oldest of 250.
        return floor < oldest
    }

    private suspend fun refreshArchiveBounds(target: String) {
        val account = api.currentUserIdForStorage() ?: return
        val generation = streamGeneration
        // Only the floor and generation of the result are kept here.
        val window = withContext(Dispatchers.IO) { store.newestFrames(account, target, 0) }
        // The stream may have moved on while the archive was read.
        if (generation != streamGeneration || target != executionTargetId()) return
        localFloor = window.floor
        archiveGen = window.gen
    }

    /** Opens the readable stored frames; frames that fail to open are skipped. */
    internal fun openStored(list: List<CursorStoredFrame>, target: String): List<JSONObject> =
        readableCachedPrefix(list, target).mapNotNull { frame ->
            runCatching {
                CursorProtectedEvent.open(frame.frame, keyStore, prefs.e2eProtectionRequired)
            }.getOrNull()?.also { opened ->
                if (frame.sequence > 0L) opened.put("_sequence", frame.sequence)
            }
        }

    suspend fun attachOlderLocalPage(): Boolean {
        val target = executionTargetId()
        val account = api.currentUserIdForStorage() ?: return false
        val generation = streamGeneration
        val oldest = paperOldest() ?: return false
        if (!canAttachOlderLocal()) return false
        val gen = archiveGen
        val frames = withContext(Dispatchers.IO) {
            // Pages hold at most 500 frames and pass the generation the floor was read from, so
            // both refer to the same archive.
            store.framesBefore(account, target, oldest, 500, gen)
        }
        // The target, stream or drawn oldest may have changed during the read; a stale page is
        // discarded instead of merged.
        if (generation != streamGeneration || target != executionTargetId()) return false
        if (paperOldest() != oldest) return false
        if (frames.isNullOrEmpty()) {
            // Nothing older is stored locally; the drawn oldest is the floor.
            localFloor = oldest
            refreshTranscriptWindow()
            return false
        }
        val opened = openStored(frames, target)
        val beforeFrom = frames.first().sequence
        val window = _detachedWindow.value
        if (window != null) {
            val state = streamStates[target] ?: return false
            val session = state.session ?: return false
            val prepared = CursorSessionState(
                session = session,
                transcript = window.blocks,
                oldestSequence = window.oldest,
                blockSequences = window.sequences
            )
            // The detached window never reports server history; only the live stream carries its
            // serverHasOlder flag.
            val merged = CursorProtectedEvent.prependOlderHistory(prepared, opened, false, beforeFrom)
            _detachedWindow.value = window.copy(
                blocks = merged.transcript,
                oldest = merged.oldestSequence,
                sequences = merged.blockSequences
            )
        } else {
            val state = streamStates[target] ?: return false
            streamStates[target] =
                CursorProtectedEvent.prependOlderHistory(state, opened, state.serverHasOlder, beforeFrom)
        }
        publishStreams()
        refreshTranscriptWindow()
        return true
    }

    /** Moves live blocks older than [liveBefore]'s first block into the detached window. */
    private fun moveOlderPageIntoDetached(target: String, liveBefore: List<CursorTranscriptBlock>) {
        val window = _detachedWindow.value ?: return
        val state = streamStates[target] ?: return
        val anchorId = liveBefore.firstOrNull()?.id ?: return
        val anchor = state.transcript.indexOfFirst { it.id == anchorId }
        // -1 means the anchor is missing and 0 means nothing precedes it; both leave the states
        // untouched.
        if (anchor <= 0) return
        // Blocks already in the window are skipped so the window holds no duplicates.
        val moved = state.transcript.subList(0, anchor).filter { block ->
            window.blocks.none { it.id == block.id }
        }
        val movedSequences = moved.mapNotNull { block ->
            state.blockSequences[block.id]?.let { block.id to it }
        }.toMap()
        // Taken before the copy because the live oldest moves forward; the window keeps the
        // smaller of this and its own oldest.
        val oldestSequence = state.oldestSequence
        streamStates[target] = state.copy(
            transcript = state.transcript.drop(anchor),
            oldestSequence = CursorProtectedEvent.firstSequenceFrom(state, anchor) ?: state.oldestSequence,
            blockSequences = state.blockSequences - movedSequences.keys
        )
        _detachedWindow.value = window.copy(
            blocks = moved + window.blocks,
            oldest = listOfNotNull(oldestSequence, window.oldest).minOrNull(),
            sequences = window.sequences + movedSequences
        )
        publishStreams()
    }

    fun attachOlderLocal() {
        // Only one window load runs at a time; calls made while one is active are ignored.
        if (windowJob?.isActive == true) return
        windowJob = viewModelScope.launch { attachOlderLocalPage() }
    }

    fun attachNewerLocal() {
        val window = _detachedWindow.value ?: return
        if (windowJob?.isActive == true) return
        val target = executionTargetId()
        val state = streamStates[target] ?: return
        val oldestSequence = state.oldestSequence
        // The window already reaches the live stream: join instead of loading.
        if (oldestSequence == null || window.end >= oldestSequence) {
            joinDetachedWindow(target)
            return
        }
        val account = api.currentUserIdForStorage() ?: return
        val generation = streamGeneration
        val gen = archiveGen
        windowJob = viewModelScope.launch {
            val frames = withContext(Dispatchers.IO) {
                store.framesAfter(account, target, window.end, 500, gen)
            }
            if (generation != streamGeneration || target != executionTargetId()) return@launch
            // No newer frames, or a page reaching the live oldest, closes the gap.
            if (frames.isEmpty() || frames.last().sequence >= oldestSequence) {
                joinDetachedWindow(target)
                return@launch
            }
            val session = streamStates[target]?.session ?: return@launch
            // An empty state is used here only to turn the opened frames into blocks and their
            // sequences.
            val page = CursorProtectedEvent.prependOlderHistory(
                CursorSessionState(
                    session = session,
                    transcript = emptyList(),
                    oldestSequence = null,
                    blockSequences = emptyMap()
                ),
                openStored(frames, target),
                false,
                frames.first().sequence
            )
            _detachedWindow.value = window.copy(
                blocks = window.blocks + page.transcript,
                end = frames.last().sequence,
                sequences = window.sequences + page.blockSequences
            )
            refreshTranscriptWindow()
        }
    }
}
