package com.belmevo.app.ui.codex

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.model.CCEntry
import com.belmevo.app.data.model.CCTranscriptSlice
import com.belmevo.app.ui.chat.TranscriptCatchUpWindow
import kotlinx.coroutines.delay
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class CodexSessionViewModel : ViewModel() {
    private companion object {
        val atomicCreatePreferencesLock = Any()
    }

    internal val entries = mutableListOf<CCEntry>()
    internal val catchUpWindow = TranscriptCatchUpWindow()
    internal var committedStartIndex = 0
    internal var entriesVersion = 0
    private var localOlderMissingAt: Int? = null
    private var latestWindowPrevious: CCTranscriptSlice? = null
    private var isPinnedToBottom = false
    internal var reconcileRead: Deferred<Boolean>? = null
    private var reconcileFollowsLatest = false
    private var canonicalCursorConfirmed = false

    private val _paperRefreshState = MutableStateFlow<CodexManualRefreshState>(CodexManualRefreshState.Idle)
    private var heldCommittedPaper: List<CodexBlock>? = null

    val upwardRetryTick: StateFlow<Int> = MutableStateFlow(0)

    fun noteScrollPinnedToBottom(pinned: Boolean) {
        val wasPinned = isPinnedToBottom
        isPinnedToBottom = pinned
        // Re-pinned while held paper waits on a pending reconcile: cancel it and reconcile again under a publication lease.
        if (pinned && !wasPinned && heldCommittedPaper != null && reconcileRead != null && !reconcileFollowsLatest) {
            val pinLease = beginHistoryPublication()
            // The old read is cancelled and the catch-up window reset before the new reconcile
            // starts.
            reconcileRead?.cancel()
            reconcileRead = null
            catchUpWindow.reset()
            viewModelScope.launch {
                // Starts as failed so that an exception or cancellation inside reconcile still
                // releases the lease as failed; the finally block always releases it.
                var failed = true
                try { failed = !runCatching { reconcile() }.getOrDefault(false) } finally { releaseHistoryPublication(pinLease, failed) }
            }
        }
        val previous = latestWindowPrevious ?: return
        // While still pinned the backup is kept, so noteLatestWindowPublished can drop it once the
        // bottom window is confirmed.
        if (pinned) return
        // Cleared before restoring so the same backup is never applied twice.
        latestWindowPrevious = null
        // Reveal the recovered bottom context at once; the reconcile below repairs any drift.
        entries.clear()
        entries.addAll(previous.entries)
        // Bumped because the list is mutated in place and its reference never changes.
        entriesVersion++
        committedStartIndex = previous.startIndex
        detachedTail = null
        localOlderMissingAt = null
        canonicalCursorConfirmed = false
        questionContextRevision = questionContextRevision + 1
        catchUpWindow.reset()
        heldCommittedPaper = null
        adoptRecoveredWindow()
        rebuild()
        viewModelScope.launch { reconcile() }
    }

    // Drops the latest-window backup once the sync policy confirms the pinned bottom window was published.
    fun noteLatestWindowPublished(publishedGeneration: Int?) {
        // Unpinned scrolling may still need the backup, so it is kept.
        if (!isPinnedToBottom) return
        if (!CodexTranscriptSyncPolicy.publishedLatestWindow(publishedGeneration, committedStartIndex, committedEnd)) return
        latestWindowPrevious = null
    }

    fun manualRefresh() {
        // A tap while a refresh is already running is ignored.
        if (_paperRefreshState.value == CodexManualRefreshState.Refreshing) return
        viewModelScope.launch {
            _paperRefreshState.value = CodexManualRefreshState.Refreshing
            val result = runPaperRefresh()
            _paperRefreshState.value = when (result) {
                CodexManualRefreshFeedback.Success -> CodexManualRefreshState.Success
                CodexManualRefreshFeedback.Failure -> CodexManualRefreshState.Failed
                CodexManualRefreshFeedback.Neutral -> CodexManualRefreshState.Idle
            }
            // Keep the success/failure state visible briefly, unless a new refresh has started meanwhile.
            if (result == CodexManualRefreshFeedback.Neutral) return@launch
            // Success or failure stays visible for 1.8 seconds before returning to Idle.
            delay(1_800)
            if (_paperRefreshState.value != CodexManualRefreshState.Refreshing) {
                _paperRefreshState.value = CodexManualRefreshState.Idle
            }
        }
    }

}
