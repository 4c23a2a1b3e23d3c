// Left out of the build (listed in build/pending.txt): members and statement runs of
// CodexSessionViewModel's pieces that belong to a second design resting on classes and members
// that exist nowhere in the project. onTranscriptReplicated, reconcileWatermarkIfNeeded,
// ensureEntryLoaded and launchHistoryRetryFetch now stand in CodexSessionViewModel. What stays here
// cannot compile without that second design:
// - bind / onFrames / generateCodexFeedback: a CodexStore restored from a Room session table
//   (AppDatabase.sessionDao; the app's database holds no sessions), LaneMapper, FeedbackGenerator,
//   RemotePresence ticks, a preview run, and CodexBlock subclasses (Notice, Assistant, ToolRun)
//   with feedback fields, while CodexBlock is one flat data class.
// - refreshMediaEntryJob / readReconcile: CCEntry.uploadFailed, media patch kinds and a
//   reconcileJob/ReconcileReadFlow read loop; the built paths are RefreshMediaEntryJob.kt and
//   CodexSessionViewModelReconcileRead.kt.
// - closePreviewLines (the preview run), startHistorySignalsPresence (a connectionManager; the
//   screen already reports Mac presence through noteMacPresence), startWaitingSignalsSettle (a
//   second waiting-state machine) and recoverContinuationSnapshots (QuanemexCloudAPI has no
//   ccSessionSnapshot; the built path is RecoverContinuation.kt, polling the intent status).
package com.belmevo.app.ui.codex

import android.content.Context
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.accessory.AccessoryAgentSource
import com.belmevo.app.accessory.AccessoryAgentState
import com.belmevo.app.accessory.QuanemexAccessoryManager
import com.belmevo.app.data.crypto.E2ECodec
import com.belmevo.app.data.crypto.E2EKeyStore
import com.belmevo.app.data.local.AgentTranscriptCache
import com.belmevo.app.data.model.CCAskRequest
import com.belmevo.app.data.model.CCEntry
import com.belmevo.app.data.model.CCFrame
import com.belmevo.app.data.model.CCQuestion
import com.belmevo.app.data.model.CCTranscriptSlice
import com.belmevo.app.data.model.CodexQuestionReplyPatch
import com.belmevo.app.data.remote.CCBridgeOfflineException
import com.belmevo.app.data.remote.CodexSendReceiptDecision
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.ui.cc.AgentTranscriptAppendPolicy
import com.belmevo.app.util.L10n
import com.belmevo.app.util.PhoneNetworkReachability
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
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
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

private object CodexSessionViewModelUnbuilt {
    private val bridge = CodexBridge.shared

    private val sessionDao = AppDatabase.getInstance().sessionDao()

    private lateinit var store: CodexStore

    private var workStartedAt = 0L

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

    private suspend fun refreshMediaEntryJob(
        generation: Long,
        model: CodexSessionViewModel,
        absoluteIndex: Int,
        sessionId: String,
        uid: String?,
    ) {
        try {
            val slice = runCatching {
                model.api.readHistory(sessionId, absoluteIndex, 1, model.engine)
            }.getOrNull()
            val sliceStart = slice?.startIndex
            val patch = sliceStart
                ?.takeIf {
                    refreshMediaEntryIsCurrent(model, generation, sessionId, uid)
                }
                ?.let { current ->
                    val i = absoluteIndex - current
                    // The slice may start before the requested index, so the entry is found by
                    // offset: asked for 40, slice starts at 38, entry at position 2.
                    slice?.entries?.getOrNull(i)?.let { (CodexMediaRecoveryPolicy.patchKind(it) to model.decryptEntry(it)) }
                }
            if (patch != null) {
                val (kind, decryptedEntry) = patch
                val refreshed = decryptedEntry
                    .takeIf { kind == CodexMediaRecoveryPatchKind.REPLACE && it.kind == "image" }
                    ?.let {
                        val media = it.media
                        // Fresh data without media yields no patch.
                        if (media == null) null else CodexMediaRecoveryPolicy.merge(
                            current = model.entries.getOrNull(absoluteIndex - model.committedStartIndex)?.media ?: return,
                            fresh = media,
                            mayShowDownloadFailure = model.mediaRecoveryExhausted(absoluteIndex),
                            nowMs = System.currentTimeMillis(),
                        )?.let { refreshed -> it.copy(media = refreshed) }
                    }
                ?: return
                // The user is checked again after the read, ignoring case; a signed-out or
                // different user drops the result.
                if (model.api.currentUserIdForStorage()?.equals(uid, true) != true) {
                    return
                }
                // A change of the interrupt store generation since this model was built abandons
                // the patch.
                if (model.interruptStoreGeneration != CodexInterruptStore.generation) return
                val changed = model.entries.getOrNull(absoluteIndex - model.committedStartIndex)?.let { existing ->
                    val replacement = if (
                        kind == CodexMediaRecoveryPatchKind.REPLACE &&
                        CodexMediaRecoveryPolicy.canReplace(existing, refreshed)
                    ) {
                        refreshed
                    } else if (kind == CodexMediaRecoveryPatchKind.MARK_FAILED &&
                        CodexMediaRecoveryPolicy.needsRecovery(existing.media, System.currentTimeMillis())
                    ) {
                        existing.copy(uploadFailed = true)
                    } else {
                        null
                    }
                    replacement?.let {
                        replaceCommitted(absoluteIndex, it)
                        true
                    }
                } ?: false
                if (changed) {
                    model.entriesVersion++
                    model.persistCache()
                    model.rebuild()
                    model.recoverLoadedMedia()
                }
            }
        } finally {
            // Cleanup runs only while the generation is unchanged, so a job from an older
            // generation never removes or replays a slot.
            if (model.mediaRefreshGeneration == generation) {
                model.mediaRefreshJobs.remove(absoluteIndex)
                if (absoluteIndex in model.pendingMediaRefreshes) {
                    model.pendingMediaRefreshes.remove(absoluteIndex)
                    // A retry arrived while this refresh was in flight:
                    // replay that slot once.
                    model.refreshMediaEntry(absoluteIndex)
                    model.recoverLoadedMedia()
                }
            }
        }
    }

    private suspend fun readReconcile(
        forceFull: Boolean,
        model: CodexSessionViewModel,
        sessionId: String,
        uid: String?,
    ): Boolean {
        // Only the first pass is size-limited; after Next the limit becomes null.
        var readLimit: Int? = initialHistoryReadLimitOrNull(model.loadedEntryCount())
        while (true) {
            // The full flag is consumed each pass, so a forceFull set by a joining caller applies
            // to the next pass.
            val full = forceFull || reconcileFullRequested
            reconcileFullRequested = false
            val followLatest = reconcileFollowsLatest
            try {
                when (reconcileJob(sessionId, full, followLatest, model, uid, readLimit)) {
                    ReconcileReadFlow.Continue -> Unit
                    ReconcileReadFlow.Finish -> return true
                    ReconcileReadFlow.Next -> readLimit = null
                    ReconcileReadFlow.Retry -> Unit
                }
            } finally {
                // The Deferred returned by async is also its Job, so this clears the slot only
                // while it still holds this read and never clears a newer one.
                if (model.reconcileRead === currentCoroutineContext()[Job]) {
                    model.reconcileRead = null
                }
            }
        }
    }

    // (from close / launchHistoryRetry)
    private fun closePreviewLines() {
            previewRun?.abort()
            previewRun = null
            previewCardId = null
            // The worked marker joins entries before blocks are rebuilt, so it is part of the final
            // list.
            completeWorkedMarker()?.let { entries += it }
            // Bumped so preview work started before close can tell it is out of date.
            previewGeneration += 1
            _blocks.value = blocks(entries)
    }

    // startHistorySignals (connectionManager)
    private fun startHistorySignalsPresence() {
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

    // startWaitingSignals
    private fun startWaitingSignalsSettle() {
                PhoneNetworkReachability.online(appContext).collect { online ->
                    waitingOnline = online
                    // When offline, drop restorable waiting state and skip the settle loop until
                    // connectivity returns.
                    if (!online) {
                        clearRestorableWaiting(now())
                        return@collect
                    }
                    // Up to three settle checks. The first allows a 2 s limit and then waits 120 ms,
                    // the later ones allow 5 s and wait 240 ms, so between checks the delays add up to
                    // 120 + 240 + 240 = 600 ms, plus any sync joins.
                    repeat(3) {
                        val limit = now() + if (it == 0) 2_000L else 5_000L
                        // Let pending tail and repeat syncs finish first so the settle check sees
                        // their results.
                        tailSyncJob?.takeIf { job -> job.isActive }?.join()
                        repeatSyncJob?.takeIf { job -> job.isActive }?.join()
                        if (cancelSettledLiveWaiting(limit)) return@collect
                        delay(if (it == 0) 120L else 240L)
                    }
                    // Reached only when none of the three checks settled the live waiting state.
                    restoreAuthoritativeWaiting()
                }
    }

    // recoverContinuation launch body
    private fun recoverContinuationSnapshots() {
            continuationRecoveryJob =
                viewModelScope.launch {
                    // The baseline prompt id is taken once, before polling begins, and only while the
                    // send is still in flight, so the reconciliation can tell whether a newer prompt
                    // landed.
                    val queryBaseline =
                        if (intent.state == "sending") {
                            runCatching {
                                api.ccSessionSnapshot(targetSessionId)
                                    .lastPromptId
                            }.getOrNull()
                        } else {
                            null
                        }
                    while (currentCoroutineContext().isActive &&
                        observationAttached &&
                        _observation.value.continuation?.requestId == intent.requestId &&
                        _observation.value.continuation?.state != "accepted"
                    ) {
                        val snapshot =
                            runCatching {
                                api.ccSessionSnapshot(targetSessionId)
                            }.getOrNull()
                        val reconciliation =
                            CodexContinuationReconciliation.reconcile(
                                state = _observation.value.continuation?.state,
                                queryBaseline = queryBaseline,
                                snapshot = snapshot,
                            )
                        if (reconciliation == "accepted") {
                            finishContinuation(intent.requestId, "accepted")
                            return@launch
                        }
                        if (reconciliation == "failed") {
                            finishContinuation(intent.requestId, "failed")
                            return@launch
                        }
                        if (reconciliation == "unconfirmed") {
                            finishContinuation(intent.requestId, "unconfirmed")
                            return@launch
                        }
                        // The snapshot is already on the continued turn, so polling stops without
                        // changing the continuation state.
                        if (snapshot?.currentTurnId == intent.turnId) {
                            return@launch
                        }
                        if (CodexInterruptStateMachine.shouldSendRuntimeEscape(snapshot) ==
                            SendOutcome.Sent
                        ) {
                            finishContinuation(intent.requestId, "unconfirmed")
                        }
                        // With no decision yet, polling repeats every 2 seconds until the loop
                        // condition fails.
                        delay(2_000)
                    }
                }
    }
}
