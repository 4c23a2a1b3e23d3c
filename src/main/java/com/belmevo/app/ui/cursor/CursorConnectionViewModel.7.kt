package com.belmevo.app.ui.cursor

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.ui.cc.AgentDisplayMode
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import java.util.UUID

class CursorConnectionViewModel : ViewModel() {
    private val api = QuanemexCloudAPI.shared
    private lateinit var store: CursorSessionStore
    private lateinit var displayMode: AgentDisplayMode
    private var contextCheckpoint: CursorContextCheckpoint? = null
    private val _selected = MutableStateFlow<CursorSession?>(null)
    private val _state = MutableStateFlow(CursorSessionState(CursorSession.noWorkspace))
    private val _historyState = MutableStateFlow("loading")
    private val _historyFailure = MutableStateFlow<CursorHistoryFailure?>(null)
    private val _sourceMissing = MutableStateFlow(false)
    private var sourceScopeUnverified = false
    private val _confirmingIds = MutableStateFlow<Set<String>>(emptySet())
    private val _mergingReview = MutableStateFlow(false)
    private val streamStates = mutableMapOf<String, CursorSessionState>()
    private val streamEpochs = mutableMapOf<String, String>()
    private val epochPolicy = CursorStreamEpochPolicy()
    private var selectedSourceDeviceId: String? = null
    private var executionSession: CursorSession? = null
    private var sourceSession: CursorSession? = null
    private var sourcePreviewState: CursorSessionState? = null
    private val _continuationTarget = MutableStateFlow<String?>(null)
    private var draftOriginId: String? = null
    private var executionRevision: String? = null
    private var pendingSends = mutableListOf<CursorPendingSend>()
    private val _olderHistoryFailure = MutableStateFlow<String?>(null)
    private val _stopRequestedTarget = MutableStateFlow<String?>(null)
    private val _sourceHasNewContent = MutableStateFlow(false)
    private var eventObservationJob: Job? = null
    private var catchUpJob: Job? = null
    private var lastCatchUpMs: Long? = null
    private var streamJob: Job? = null
    private var streamReplayPreparing = false
    @Volatile private var streamGeneration: Long = 0
    private var mergeOwner: UUID? = null
    private var awaitingFirstRecord = false
    private var rebuildingEpoch = false
    private var rebuildFlush: Job? = null
    private var olderHistoryRequest: String? = null
    private var olderHistoryStartCursor: Pair<String, Long>? = null
    private var olderHistoryCode: String? = null
    private var pendingAccount: String? = null

    companion object

    // Switches to another session: drops the previous session's work, restores its draft,
    // then loads its binding, history and stream.
    fun select(selectedSession: CursorSession) {
        _confirmingIds.value = emptySet()
        mergeOwner = null
        _mergingReview.value = false
        _historyState.value = "loading"
        _historyFailure.value = null
        _sourceMissing.value = false
        awaitingFirstRecord = false
        val normalized =
            if (selectedSession.id == "new") {
                // Each "new" selection gets its own unique draft id, so separate new drafts never
                // share a stored draft. A blank source device falls back to the last selected one.
                selectedSession.copy(
                    id = "cursor-new:draft:${UUID.randomUUID()}",
                    sourceDeviceId = selectedSession.sourceDeviceId.takeIf { it.isNotBlank() } ?: selectedSourceDeviceId,
                )
            } else {
                selectedSession
            }
        val uid = api.currentUserIdForStorage()
        // Without a user id there is no persisted draft to restore.
        val persistedDraft = uid?.let { store.loadDraft(it, normalized.id) }
        val session = CursorDraftRestorePolicy.restore(normalized, persistedDraft)
        cancelHistoryRefresh()
        // The generation bump makes coroutines launched by an earlier select see a mismatch and
        // stop writing state for a session that is no longer shown.
        streamGeneration += 1
        olderHistoryRequest = null
        olderHistoryStartCursor = null
        olderHistoryCode = null
        _olderHistoryFailure.value = null
        eventObservationJob?.cancel()
        eventObservationJob = null
        streamJob?.cancel()
        catchUpJob?.cancel()
        val restoreGeneration = streamGeneration
        _selected.value = session
        streamReplayPreparing = false
        executionSession = null
        sourceSession = null
        _continuationTarget.value = null
        // A blank revision is stored as null.
        executionRevision = session.capabilityRevision.ifBlank { null }
        draftOriginId = null
        contextCheckpoint = null
        sourceScopeUnverified = false
        _sourceHasNewContent.value = false
        streamStates.clear()
        streamEpochs.clear()
        epochPolicy.clear()
        sourcePreviewState = null
        rebuildingEpoch = false
        rebuildFlush?.cancel()
        _state.value = CursorSessionState(session)
        // The stop request is shown only when a stop record is stored for this user and session.
        _stopRequestedTarget.value =
            api.currentUserIdForStorage()
                ?.takeIf { store.loadStop(it, session.id) != null }
                ?.let { session.id }
        resetTranscriptWindow()
        loadPendingAccount()
        if (CursorNewSessionAdoptPolicy.isProvisional(session.id)) {
            val viewedAccount = pendingAccount
            // A draft is seeded only when none is stored, so an existing persisted draft is never
            // overwritten.
            if (viewedAccount != null && store.loadDraft(viewedAccount, session.id) == null) {
                store.saveDraft(
                    viewedAccount,
                    session.id,
                    session.workspace,
                    session.sourceDeviceId.takeIf { it.isNotBlank() } ?: selectedSourceDeviceId,
                    targetRevision(),
                    session,
                )
            }
            displayMode.setCurrentSession("cursor", session.id, session.workspace)
            publishStreams()
            val hasPendingFixed =
                pendingSends.any { it.paperId == session.id && it.submitted }
            // Sends already submitted from this draft are reconciled later.
            if (hasPendingFixed) {
                pendingSends.filter { it.paperId == session.id && it.submitted }.forEach { reconcileLater(it.intentId) }
            }
            // If the pending sends resolve to a canonical execution, that execution is adopted.
            CursorDraftRestorePolicy.canonical(pendingSends, session.id)?.let { canonical ->
                viewModelScope.launch { adoptExecution(session.id, canonical, null) }
                return
            }
        } else {
            displayMode.setCurrentSession(
                "cursor",
                session.id,
                session.workspace,
            )
            lastCatchUpMs = null
            // Completed once the cached paper is restored, so catch-up starts only after the cache
            // has been applied.
            val cachedRestored = CompletableDeferred<Unit>()
            val remoteRefresh =
                viewModelScope.launch {
                    restoreCachedPaper(session)
                    cachedRestored.complete(Unit)
                    // Re-checked after every suspension, because another select may have run while
                    // this one waited; stale results are dropped.
                    if (restoreGeneration != streamGeneration) return@launch
                    if (CursorNewSessionAdoptPolicy.isProvisional(session.id)) return@launch
                    // A failed request yields null, and the binding cached for pendingAccount is
                    // used instead.
                    val network = runCatching { api.getCursorBinding(session.id) }.getOrNull()
                    val binding =
                        if (network != null) {
                            network.optJSONObject("binding")
                        } else {
                            pendingAccount?.let { store.loadBinding(it, session.id) }
                        }
                    if (restoreGeneration != streamGeneration) return@launch
                    if (CursorNewSessionAdoptPolicy.isProvisional(session.id)) return@launch
                    val executionId = binding?.let { it.stringOrNull("sessionId") }
                    // For desktop app threads, the execution is offered as a continuation target
                    // only when the binding's origin session and source device both match this
                    // session.
                    if (session.isDesktopAppThread) {
                        _continuationTarget.value =
                            executionId?.takeIf {
                                binding?.stringOrNull("originSessionId") == session.id &&
                                    binding?.stringOrNull("sourceDeviceId") == session.sourceDeviceId
                            }
                    } else if (executionId != null) {
                        // The non-null assertion holds because executionId is derived from
                        // binding.
                        contextCheckpoint = CursorContextCheckpoint.fromJson(binding!!.optJSONObject("contextCheckpoint"))
                        adoptExecution(session.id, executionId, binding.stringOrNull("capabilityRevision"), binding)
                        return@launch
                    }
                    val network2 = runCatching { api.getCursorSession(session.id) }.getOrNull()
                    val remote = network2?.optJSONObject("session")
                    if (restoreGeneration != streamGeneration) return@launch
                    if (remote != null) {
                        val server = CursorSession.fromJson(remote)
                        // Keep the selected row's title and repository, but adopt the server session.
                        _selected.value = server.copy(
                            title = session.title,
                            originSessionId = server.originSessionId ?: session.originSessionId,
                            repositoryId = session.repositoryId.ifBlank { server.repositoryId },
                            repositoryName = session.repositoryName.ifBlank { server.repositoryName },
                        )
                        executionRevision = remote.stringOrNull("capabilityRevision")
                    }
                    // Uses the server-merged session when one was adopted.
                    fetchHistoryTail(_selected.value ?: session, true)
                    stream(session.id)
                }
            // If the refresh is cancelled or fails before the cached paper is restored, the
            // deferred is failed so that catchUpAfterRestore, which waits on it, does not wait
            // forever.
            remoteRefresh.invokeOnCompletion { cause ->
                if (cause != null && !cachedRestored.isCompleted) {
                    cachedRestored.completeExceptionally(cause)
                }
            }
            // Kept as streamJob so the next select cancels the whole refresh, including the stream
            // it starts.
            streamJob = remoteRefresh
            catchUpJob = viewModelScope.launch { catchUpAfterRestore(cachedRestored, session) }
            // Only submitted sends whose receipt is not yet settled need reconciling.
            pendingSends.filter { it.paperId == session.id && it.submitted && !it.receiptSettled }
                .forEach { reconcileLater(it.intentId) }
        }
    }

}
