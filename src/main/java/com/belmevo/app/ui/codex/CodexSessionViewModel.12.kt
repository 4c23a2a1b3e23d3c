package com.belmevo.app.ui.codex

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.crypto.E2EKeyStore
import com.belmevo.app.data.model.CCEntry
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.util.L10n
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Codex session screen state: transcript blocks, history open status and
 * history retries.
 */
class CodexSessionViewModel(
    private val api: QuanemexCloudAPI,
    private val engine: String,
    private val e2eKeyStore: E2EKeyStore
) : ViewModel() {

    @Stable
    private class PendingBubble(val id: String, val text: String, val parentId: String) {
        /**
         * Compose state, so a phase change recomposes only this bubble.
         */
        var phase by mutableStateOf(PendingPhase.Queued)
    }

    private val bridge = CodexBridge.shared
    private val sessionDao = AppDatabase.getInstance().sessionDao()

    private lateinit var store: CodexStore
    private var sessionId = ""

    val blocks: StateFlow<List<CodexBlock>>
        get() = _blocks
    private val _blocks = MutableStateFlow<List<CodexBlock>>(emptyList())
    private val entries = mutableListOf<CCEntry>()
    private var total = 0
    /**
     * Snapshot-backed so Compose sees pending bubbles added or removed.
     */
    private val pending: MutableList<PendingBubble> = mutableStateListOf()
    private var isWorkingTurn = false
    val phoneOnline: Boolean get() = connectionManager.isOnline

    val attaching: StateFlow<Boolean>
        get() = _attaching
    private val _attaching = MutableStateFlow(false)

    val transcriptStatus: StateFlow<String?>
        get() = _transcriptStatus
    private val _transcriptStatus = MutableStateFlow<String?>(null)

    val sourceMissing: StateFlow<Boolean>
        get() = _sourceMissing
    private val _sourceMissing = MutableStateFlow(false)
    private var watermarkLive = false
    private var workStartedAt = 0L
    private var historyInterruptEpoch = 0L
    private var historyKeyRecoveryPending = false
    private var historyOpen = CodexHistoryOpenState()
    private var historyMacConfirmedOffline = false
    private var historyManualRefreshFailed = false
    private var historySignalsJob: Job? = null
    private var reconcileRetry: Job? = null
    private var reconcileRetryAttempt = 0

    fun bind(sessionId: String) {
        // Binding the same session again is a no-op. A different id replaces the store and its
        // hydration.
        if (this.sessionId == sessionId) return
        this.sessionId = sessionId
        store = CodexStore(sessionId)
        viewModelScope.launch {
            // Metadata comes from the saved session row when one exists, otherwise the store
            // restores from Room.
            val hydrated = sessionDao.getBySessionId(sessionId)?.let { e ->
                store.restoreMetadata(e)
            } ?: store.restoreFromRoom(sessionDao)
            // Repartitions only when hydration succeeded, without batching.
            if (hydrated) repartition(entries, total, fresh = false, enableBatches = false)
        }
    }

    /** LIVE side from the Mac relay (onConversationUpdate ->
     *  convert-off-main -> here). frames==null means the envelope was E2E
     *  and this phone had no session key: if the transcript is empty,
     *  repair block-free, re-send the blob, and reload — one bounded
     *  recovery — instead of painting nothing while the cloud replica
     *  sits right there. If blocks already exist the placeholder must NOT
     *  touch them: API refresh/reconcile will repair the history while the
     *  live bridge continues through the same phone socket. */
    fun onFrames(frames: List<CCEntry>?, total: Int) {
        if (frames == null) {
            historyKeyRecoveryPending = true
            noteHistoryRecoverySignal()
            // Only an empty transcript is replaced with the notice. Existing blocks are left for
            // API refresh and reconcile to repair.
            if (entries.isEmpty()) {
                this.total = total
                viewModelScope.launch {
                    // Hydration failure is ignored so the notice and reload still happen.
                    // Cancellation is rethrown so leaving the screen stops this recovery.
                    try {
                        e2eKeyStore.hydrateSessionKeys(api, engine, listOf(sessionId))
                    } catch (c: CancellationException) {
                        throw c
                    } catch (e: Exception) {
                    }
                    // The key fetch may outlive the screen. Stop here rather than writing the
                    // notice into a cleared scope.
                    currentCoroutineContext().ensureActive()
                    // Cleared before loadTranscript so its result is recorded normally; while this
                    // flag is set, noteHistoryResult swallows an E2E failure without recording it.
                    historyKeyRecoveryPending = false
                    // The timestamp gives each recovery attempt its own notice id.
                    _blocks.value = listOf(
                        CodexBlock.Notice(
                            id = "undecryptable-${System.currentTimeMillis()}",
                            text = L10n.codexTranscriptUndecryptable
                        )
                    )
                    loadTranscript()
                }
            }
            // The reconciler has captured the relay cursor; this is not a
            // lane and not a reason to publish transcript status. Live
            // lanes from the current stream will repopulate blocks if they
            // can.
            return
        }
        // Frames decoded, so no key recovery is outstanding.
        historyKeyRecoveryPending = false
        // Real frames arrived with nothing loaded, so the undecryptable notice is dropped before
        // the lanes repaint.
        if (entries.isEmpty() && _blocks.value.any { it is CodexBlock.Notice }) {
            _blocks.value = emptyList()
        }
        val mapped = LaneMapper.apply(frames, total)
        repartition(mapped.entries, mapped.total, fresh = false, enableBatches = true)
        mapped.feedback.forEach(::generateCodexFeedback)
        if (frames.any { it.isTerminalAssistantMessage }) {
            // The assistant text landing ends the work even if the trailing
            // turn-end metadata lags; waitingEntryId was already
            // reconciled by entries.derive().
            previewRun = null
            waitingEntryId = null
            rateLimitError = null
            generator?.abort()
            accumulator.feed(RemotePresence.TickEvent.Stopped)
            renderBlocks()
        }
    }

    /** Codex router `transcriptReplicated` requested a transcript refetch.
     *  Cold OPEN deliberately ignores this as progress — a pong means only
     *  that the phone->router->sidecar wire works, not that old swap trees
     *  have been parsed and handed over — until the user sends (leaves the
     *  frames-gap re-sync out as well). Reload only when already lane-fed:
     *  a cold open's first load is the API fetch in [loadTranscript]. On
     *  the normalized path a replica transaction is the exact invalidation
     *  edge for the current window, so wait only long enough for cloud
     *  persistence to commit and then load through the same serial API
     *  window queue used by open/reconnect/backfill/retry; overlapping
     *  visible-window reconciles are deliberately serialized behind that
     *  lane loader. Only the announced session may schedule this work; the
     *  later foreground epoch revalidates before writing. */
    fun onTranscriptReplicated() {
        // No reload for an unset or "new" session, during backfill, or during a working turn.
        if (sessionId.isBlank() || sessionId == "new" || _backfillRunning.value || isWorkingTurn) return
        // A cold open with nothing loaded ignores replica events; its first load is the API fetch.
        if (entries.isEmpty()) return
        noteHistoryRecoverySignal()
        viewModelScope.launch {
            // Gives cloud persistence time to commit before the window is refetched.
            delay(CodexHistoryOpenPolicy.REPLICA_RELOAD_DEBOUNCE_MS)
            currentCoroutineContext().ensureActive()
            loadTranscript()
        }
    }

    /** Rebuild one normalized transcript block and render only that item.
     *  This is an in-memory derivative of the disposable inbox, not a second
     *  reducer and not a transcript persistence path. */
    private fun generateCodexFeedback(entry: CCEntry) {
        // Entries without a feedback weight, or with no visible block, produce no card.
        val weight = entry.feedbackMessageWeight ?: return
        val index = _blocks.value.indexOfFirst { it.id == entry.id }
        if (index < 0) return
        viewModelScope.launch(Dispatchers.Default) {
            // coroutineScope: cancel the title job if this coroutine ends
            // first (stale card after shutdown); the await result is the cancel signal itself.
            coroutineScope {
                // Any generator error becomes null, which leaves the blocks untouched.
                // Cancellation still propagates.
                val title = async {
                    try {
                        FeedbackGenerator().generate(entry.id, weight)
                    } catch (c: CancellationException) {
                        throw c
                    } catch (_: Exception) {
                        null
                    }
                }
                // Renders before waiting on the title, so the card appears without the generated
                // title first.
                render()
                title.invokeOnCompletion { if (it != null) title.cancel() }
                val displayed = title.await() ?: return@coroutineScope
                // Blocks may have changed while the title was generated, so the target is found
                // again by id. If it is gone, or has no feedback message for this entry, the list
                // is kept unchanged.
                _blocks.update { current ->
                    val target = current.indexOfFirst { it.id == entry.id }
                    if (target < 0) {
                        current
                    } else {
                        // Feedback messages are matched to this entry by parentId.
                        val messageIndex = current[target].feedbackMessages.orEmpty()
                            .indexOfFirst { it.parentId == entry.id }
                        if (messageIndex < 0) {
                            current
                        } else {
                            current.toMutableList().also { updated ->
                                val block = updated[target]
                                val feedback = block.feedback?.let {
                                    // The validated model title owns the visible card state.
                                    it.copy(
                                        status = it.status.copy(title = displayed.title),
                                        generatedTitle = displayed.title
                                    )
                                }
                                // Only Assistant and ToolRun blocks carry feedback; other kinds
                                // pass through unchanged.
                                updated[target] = when (block) {
                                    is CodexBlock.Assistant -> block.copy(
                                        feedback = feedback,
                                        feedbackMessages = block.feedbackMessages?.toMutableList()?.also {
                                            val old = it[messageIndex]
                                            it[messageIndex] = old.copy(
                                                feedback = old.feedback?.let { feedback ->
                                                    feedback.copy(
                                                        status = feedback.status.copy(title = displayed.title),
                                                        generatedTitle = displayed.title
                                                    )
                                                }
                                            )
                                        }
                                    )
                                    is CodexBlock.ToolRun -> block.copy(feedback = feedback)
                                    else -> block
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    fun requestRefresh() {
        if (sessionId.isBlank()) return
        launchHistoryFetch {
            noteHistoryRecoverySignal()
            // A manual refresh clears the earlier refresh failure and publishes status before the
            // forced load.
            historyManualRefreshFailed = false
            publishHistoryOpenStatus()
            loadTranscript(force = true)
        }
    }

    /** Background reconcile for an idle, already-painted room. A relay
     *  with no transcript frames still reports the Mac's watermark;
     *  behind cloud persistence must fetch exactly like a replica event.
     *  This keeps `after` on the single serialized app API pipeline and
     *  never turns TranscriptReplicated into HTTP by itself. */
    fun reconcileWatermarkIfNeeded(latestEntryId: String?) {
        if (sessionId.isBlank() || sessionId == "new" || !watermarkLive || isWorkingTurn || latestEntryId == null) return
        // One-shot. The flag is cleared before the comparison, so a single watermark causes at
        // most one check until something sets it again.
        watermarkLive = false
        // Newest entry by index then subIndex. The key is index*64 + subIndex, with a negative
        // index treated as 0; index 3, subIndex 5 gives 197. Order by index holds only while
        // subIndex stays below 64.
        val persisted = entries.maxByOrNull { it.index.coerceAtLeast(0).toLong() * 64L + it.subIndex }?.id
        if (persisted == latestEntryId) return
        noteHistoryRecoverySignal()
        launchHistoryFetch {
            // A watermark lane is a hint, not a lifetime—use the same
            // invalidate-first serialized API loader as every other
            // reconcile. The merge is still ordered by the world snapshot's
            // parent chain and leaves an unproven current tail visibly
            // before the visible-window verdict lands.
            loadTranscript()
        }
    }

    /** Saved-row / legacy compatibility only. Normalized saved-message
     *  links use router/sidecar scrollTo plus editorial window repair, not
     *  client paging by message name. */
    fun ensureEntryLoaded(entryId: String) {
        // Nothing to do if the entry is already visible or a prepend is running.
        if (_blocks.value.any { it.id == entryId } || _prependRunning.value) return
        launchHistoryFetch {
            fillHistoryWindow(target = entryId, all = entryId == null)
        }
    }

    fun onBackground() {
        // The epoch only grows. It changes whenever the screen goes to the background, and
        // watermark reconcile is disarmed.
        historyInterruptEpoch += 1
        watermarkLive = false
    }


    fun close() {
        previewRun?.abort()
        previewRun = null
        previewCardId = null
        // The worked marker joins entries before blocks are rebuilt, so it is part of the final
        // list.
        completeWorkedMarker()?.let { entries += it }
        // Bumped so preview work started before close can tell it is out of date.
        previewGeneration += 1
        _blocks.value = blocks(entries)
        historySignalsJob?.cancel()
        historySignalsJob = null
        reconcileRetry?.cancel()
        reconcileRetry = null
    }

    private fun scheduleReconcileRetry(target: String, advance: Boolean) {
        // At most one pending retry, and only for the bound session.
        if (reconcileRetry != null || target != sessionId) return
        // The delay comes from the attempt count before it is bumped: attempt 0 waits
        // retryDelayMs(0), then attempt becomes 1. With advance=false the same delay repeats.
        val delayMs = CodexHistoryOpenPolicy.retryDelayMs(reconcileRetryAttempt)
        if (advance) reconcileRetryAttempt += 1
        launchHistoryRetry(target, delayMs)
    }

    private fun launchHistoryRetry(target: String, delayMs: Long) {
        // A new retry replaces any pending one.
        reconcileRetry?.cancel()
        reconcileRetry = viewModelScope.launch {
            if (delayMs > 0) delay(delayMs)
            currentCoroutineContext().ensureActive()
            // Cleared before the fetch runs, so a failure inside it can schedule the next retry
            // past the single-retry guard in scheduleReconcileRetry.
            reconcileRetry = null
            // The session may have changed during the delay. This fetch is not interruptible.
            if (target == sessionId) launchHistoryFetch(interruptible = false) {
                loadTranscript()
            }
        }
    }

    private suspend fun recoverHistoryKeyIfPending(target: String) {
        // No-op unless a key recovery is pending for this same session.
        if (!historyKeyRecoveryPending || sessionId != target) return
        try {
            e2eKeyStore.hydrateSessionKeys(api, engine, listOf(target))
        } catch (c: CancellationException) {
            throw c
        } catch (_: Exception) {
        }
        currentCoroutineContext().ensureActive()
        historyKeyRecoveryPending = false
    }

    private fun retryHistoryNow() {
        if (sessionId.isBlank() || sessionId == "new") return
        noteHistoryRecoverySignal()
        // The policy decides whether a pending retry is replaced by an
        // immediate one.
        if (CodexHistoryOpenPolicy.retryNow(reconcileRetry != null)) {
            launchHistoryRetry(sessionId, 0)
        }
    }

    private fun noteHistoryRecoverySignal() {
        // Any recovery signal restarts backoff at the first delay.
        reconcileRetryAttempt = 0
        historyOpen = CodexHistoryOpenPolicy.onRecoverySignal(historyOpen)
    }

    private fun noteHistoryResult(target: String, failure: CodexHistoryFailure?): Boolean {
        if (target != sessionId) return false
        // An E2E failure while key recovery is still pending is not recorded as an open failure.
        // It only reports that recovery may proceed, so the open state does not degrade to
        // Unreadable before the key fetch finishes.
        if (failure == CodexHistoryFailure.E2E && historyKeyRecoveryPending) return true
        // Evaluated against the open state before this result is recorded.
        val mayRecoverKey = CodexHistoryOpenPolicy.needsKeyRecovery(historyOpen, failure)
        historyOpen = CodexHistoryOpenPolicy.record(
            historyOpen, failure, failure == null && entries.isEmpty() && total == 0
        )
        if (failure == null) historyManualRefreshFailed = false
        publishHistoryOpenStatus()
        return mayRecoverKey
    }

    /** Every status copy the history open state may publish. */
    private val historyOpenCopies: Set<String>
        get() = setOf(
            L10n.codexTranscriptNotResponding,
            L10n.codexTranscriptMacOffline,
            L10n.codexTranscriptPhoneOffline,
            L10n.codexTranscriptUnreadable,
            L10n.codexTranscriptEmpty,
            L10n.codexTranscriptSourceMissing
        )

    private fun publishHistoryOpenStatus() {
        if (sessionId.isBlank() || sessionId == "new") return
        val emptyHeuristic = entries.isEmpty() && _blocks.value.isEmpty()
        val status = CodexHistoryOpenPolicy.status(
            historyOpen, emptyHeuristic, isWorkingTurn, pending.isNotEmpty(),
            historyMacConfirmedOffline, phoneOnline, historyManualRefreshFailed
        )
        // Attaching mirrors exactly the Loading status; Loading publishes no status text.
        _attaching.value = status == CodexHistoryOpenStatus.Loading
        _transcriptStatus.value = when (status) {
            CodexHistoryOpenStatus.Loading -> null
            CodexHistoryOpenStatus.None -> when {
                emptyHeuristic -> ""
                _sourceMissing.value -> L10n.codexTranscriptSourceMissing
                else -> _transcriptStatus.value?.takeIf { it.isNotEmpty() && it !in historyOpenCopies }
            }
            CodexHistoryOpenStatus.NotResponding -> L10n.codexTranscriptNotResponding
            CodexHistoryOpenStatus.MacOffline -> L10n.codexTranscriptMacOffline
            CodexHistoryOpenStatus.PhoneOffline -> L10n.codexTranscriptPhoneOffline
            CodexHistoryOpenStatus.Unreadable -> L10n.codexTranscriptUnreadable
            CodexHistoryOpenStatus.Empty -> L10n.codexTranscriptEmpty
            CodexHistoryOpenStatus.Missing -> L10n.codexTranscriptSourceMissing
        }
    }

    /** Watches Mac presence and phone connectivity as history recovery signals. */
    private fun startHistorySignals() {
        // Restarting cancels the previous collectors, so signals are never observed twice.
        historySignalsJob?.cancel()
        historySignalsJob = viewModelScope.launch {
            // Both collectors are children of historySignalsJob, so cancelling it stops both.
            launch { connectionManager.observeCloudPresence().collect { noteMacPresence(it) } }
            launch {
                snapshotFlow { connectionManager.isOnline }
                    .distinctUntilChanged()
                    // The first value is the known initial phone state, not
                    // a recovery edge.
                    .drop(1)
                    .collect { online ->
                        historyManualRefreshFailed = false
                        // Regaining connectivity retries history; losing it only republishes
                        // status.
                        if (online) retryHistoryNow() else publishHistoryOpenStatus()
                    }
            }
        }
    }

    /** Records Mac presence and retries history at once when the Mac comes
     *  back online. */
    fun noteMacPresence(cloudOnline: Boolean?) {
        // The edge is computed from the previous offline flag, before that flag is overwritten.
        val edge = CodexHistoryOpenPolicy.macCameOnline(historyMacConfirmedOffline, cloudOnline)
        // Null presence counts as not confirmed offline.
        historyMacConfirmedOffline = cloudOnline == false
        publishHistoryOpenStatus()
        if (edge) retryHistoryNow()
    }
}
