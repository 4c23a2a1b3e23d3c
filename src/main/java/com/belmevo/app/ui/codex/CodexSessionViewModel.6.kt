package com.belmevo.app.ui.codex

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.local.AgentTranscriptCache
import com.belmevo.app.data.model.CCEntry
import com.belmevo.app.data.model.CCTranscriptSlice
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.ui.cc.AgentDisplayMode
import com.belmevo.app.ui.cc.CCArchiveDirtyRanges
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class CodexSessionViewModel(
    private val api: QuanemexCloudAPI,
    private val agentDisplayMode: AgentDisplayMode,
    private val engine: String,
) : ViewModel() {

    private var committedStartIndex = 0
    private var detachedTail: DetachedTail? = null
    private var historyManualRefreshFailed = false
    private var started = false
    private var total = 0

    private var sessionId: String = ""
    private var cwd: String = ""

    private var ownedDraftToken: String? = null

    private val entries = mutableListOf<CCEntry>()
    private val _sourceMissing = MutableStateFlow(false)
    private val mediaRecoveryAttempts = mutableMapOf<Int, Pair<Int, Long>>()
    private val _fatalError = MutableStateFlow<String?>(null)
    private var runnerPresumedDead = false
    private var streamJob: Job? = null
    private var reconcileRetry: Job? = null
    private val _upwardRetryTick = MutableStateFlow(0)
    private val archiveDirty = CCArchiveDirtyRanges()

    private var lastKnownEntryCount: Int? = null

    private companion object {
        val atomicCreatePreferencesLock = Any()
    }

    private suspend fun runPaperRefresh(): CodexManualRefreshFeedback {
        if (sessionId.isEmpty() || sessionId == "new") return CodexManualRefreshFeedback.Neutral
        val target = sessionId
        // Drops any pending retry so it cannot run alongside this refresh.
        reconcileRetry?.cancel()
        reconcileRetry = null
        noteHistoryRecoverySignal()
        recoverHistoryKeyIfPending(target)
        mediaRecoveryAttempts.clear()
        _upwardRetryTick.value = _upwardRetryTick.value + 1
        var reconciled = runCatching { reconcile() }.getOrDefault(false)
        // The session may have been switched while suspended.
        if (sessionId != target) return CodexManualRefreshFeedback.Neutral
        // Flags a failure only when reconcile failed and the source is not known to be missing.
        historyManualRefreshFailed = !reconciled && !_sourceMissing.value
        publishHistoryOpenStatus()
        recoverPendingControl()
        recoverLoadedMedia()
        // Only total and notFound are read from this reply; its entries are not used.
        val slice = runCatching { api.getCCTranscriptSlice(target, engine = engine, limit = 0) }.getOrNull()
        if (sessionId != target) return CodexManualRefreshFeedback.Neutral
        var remoteTotal: Int? = null
        if (slice != null) {
            if (notFoundIsMissing(slice)) {
                markSourceMissing()
            } else {
                // A not-found reply that does not count as missing is treated as an empty
                // transcript.
                val count = if (slice.notFound) 0 else slice.total
                remoteTotal = count
                // Keeps the largest count seen, so a smaller remote total never lowers it.
                lastKnownEntryCount = maxOf(lastKnownEntryCount ?: 0, count)
                // The server holds entries beyond the committed range: reconcile again.
                if (!_sourceMissing.value && getCommittedEnd() < count) {
                    reconciled = runCatching { reconcile() }.getOrDefault(false)
                }
            }
        }
        return CodexTranscriptSyncPolicy.paperRefreshFeedback(
            reconciled,
            _sourceMissing.value,
            committedStartIndex,
            getCommittedEnd(),
            remoteTotal,
        )
    }

    fun updateCwd(newCwd: String) {
        // Ignored before start and for blank paths.
        if (started && newCwd.isNotBlank()) cwd = newCwd
    }

    private fun observeDraftAdoption() {
        val token = ownedDraftToken ?: return
        viewModelScope.launch {
            agentDisplayMode.codexDraftAdoption.collect { adopted ->
                if (adopted.token != token || sessionId.isNotEmpty()) return@collect
                streamJob?.cancel()
                started = false
                start(adopted.sessionId, "", "", false)
            }
        }
    }

    private fun persistCache() {
        if (sessionId.isEmpty() || sessionId == "new" || entries.isEmpty()) return
        val detached = detachedTail
        // Only the newest 240 committed entries are cached.
        val newest = getNewestCommitted().takeLast(240)
        val latest = detached?.let {
            // The detached tail is passed alongside the committed range, each paired with its
            // absolute start index.
            listOf(committedStartIndex to entries, it.start to it.entries)
        } ?: listOf(committedStartIndex to entries)
        AgentTranscriptCache.saveCodexWindow(
            sessionId,
            CCTranscriptSlice(newest, getCommittedEnd() - newest.size, total),
            archiveDirty.take(latest, total),
        )
    }

    fun retry() {
        _fatalError.value = null
        runnerPresumedDead = false
        if (sessionId.isNotEmpty() && sessionId != "new") {
            streamJob?.cancel()
            startSync()
            viewModelScope.launch { runCatching { reconcile() } }
        }
    }

    // Entries held apart from the committed range, starting at absolute index [start].
    private class DetachedTail(var start: Int, val entries: MutableList<CCEntry>) {
        val end: Int get() = start + entries.size

        fun dropFirst(count: Int) {
            // Clamped so start advances by what was actually removed: start 10 with 3 entries and
            // dropFirst(5) gives start 13 and no entries.
            val safeCount = minOf(count, entries.size)
            repeat(safeCount) { entries.removeAt(0) }
            start += safeCount
        }
    }
}
