package com.belmevo.app.ui.cursor

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

@HiltViewModel
class CursorConnectionViewModel @Inject constructor(
    private val connection: CursorConnectionRepository,
    private val tasks: CursorTaskRepository,
    private val controls: CursorControlRepository,
    private val workspaces: CursorWorkspaceRepository,
    private val models: CursorModelRepository,
    private val windowPermissions: CursorWindowPermissionGate,
    private val preferences: DevicePreferences,
    private val taskCache: CursorTaskRevisionCache,
    private val sidebarSnapshotCache: CursorSidebarSnapshotCache,
    private val workspaceCache: com.belmevo.app.data.cursor.CursorWorkspaceCache,
    private val connectivityObserver: AgentControlConnectivityObserver,
) : ViewModel() {

    private val _active = MutableStateFlow(false)
    private val _online = MutableStateFlow(false)
    private val _phase = MutableStateFlow(CursorConnectionPhase.CONNECTING)
    val phase: StateFlow<CursorConnectionPhase> = _phase.asStateFlow()
    private val _cliBlock = MutableStateFlow<CursorCliBlock?>(null)
    private val _sessions = MutableStateFlow<List<CursorSession>>(emptyList())
    private val _capabilities = MutableStateFlow(CursorCapabilities())
    private val _canCreateTask = MutableStateFlow(false)
    private val _selected = MutableStateFlow<CursorSession?>(null)
    private val _state = MutableStateFlow<CursorSessionState?>(null)
    private val _historyState = MutableStateFlow<String?>(null)
    private val _historyFailure = MutableStateFlow<CursorHistoryFailure?>(null)
    private val connectionReducer = CursorConnectionReducer()
    private val streamStates = mutableMapOf<String, CursorSessionState>()
    private val delivery = CursorReliableDelivery(
        scope = viewModelScope,
        onStateChanged = { state ->
            when (state) {
                // A sent prompt keeps the composer busy and resets conversation health. Pending or
                // failed prompts free the composer.
                CursorPromptDelivery.State.SENT -> {
                    _composerBusy.value = true
                    resetConversationHealth()
                }
                CursorPromptDelivery.State.PENDING, CursorPromptDelivery.State.FAILED -> {
                    _composerBusy.value = false
                }
            }
        },
        onPersistRecovery = { session ->
            workspaceCache.savePromptDeliveryRecovery(cursorPromptDeliveryRecoveryKey(), session)
        },
        onClearRecovery = {
            workspaceCache.clearPromptDeliveryRecovery(cursorPromptDeliveryRecoveryKey())
        },
        send = { session, actionId, text -> tasks.sendPrompt(session, actionId, text) { ack -> CursorAck(ack.accepted) } },
        completeAttachmentDraft = { tasks.completeAttachmentDraft(it) },
        setModel = { session, model -> models.set(session, model) { state -> CursorAck(accepted = state != null) } },
    )
    private val state: StateFlow<CursorSessionState?> = _state.asStateFlow()

    private var sourceSession: CursorSession? = null
    private var awaitingFirstRecord = false
    private var eventObservationJob: Job? = null
    @Volatile
    private var streamGeneration: Long = 0L
    private var lastHistoryAttemptMs: Long = 0L
    private var lastCatchUpMs: Long? = null
    private var lastSourceCheckMs: Long = 0L
    private var streamFailing = false

    internal fun applySessionList(next: List<CursorSession>, reason: CursorSidebarSyncPolicy.ListFetchReason) {
        val resolved = when (reason) {
            // These reasons replace the list outright, while ENTER merges incoming sessions into
            // the current list by id.
            CursorSidebarSyncPolicy.ListFetchReason.PULL_TO_REFRESH,
            CursorSidebarSyncPolicy.ListFetchReason.MUTATE,
            CursorSidebarSyncPolicy.ListFetchReason.CREATE,
            -> next
            CursorSidebarSyncPolicy.ListFetchReason.ENTER ->
                CursorSidebarSyncPolicy.mergeIncremental(_sessions.value, next) { it.id }
            // Heartbeat results are ignored entirely, so nothing is published and nothing is
            // persisted.
            CursorSidebarSyncPolicy.ListFetchReason.HEARTBEAT -> return
        }
        val continued = CursorContinuationListPolicy.merge(
            current = _sessions.value,
            incoming = resolved,
        )
        val before = _sessions.value.map { CursorSidebarSyncPolicy.identity(it) }
        val after = continued.map { CursorSidebarSyncPolicy.identity(it) }
        // The flow is written only when identities or content differ, or when the current list is
        // empty.
        if (CursorSidebarSyncPolicy.identitiesChanged(before, after) ||
            _sessions.value != continued ||
            _sessions.value.isEmpty()
        ) {
            _sessions.value = continued
        }
        // Persisted after every non-heartbeat fetch, even when nothing was published.
        persistVerifiedList()
    }

    private fun publishConnectionPhase() {
        // Transitions are computed from the old _phase before it is overwritten below, so
        // reassigning _phase first would hide every rising edge.
        val macReachedNow = connectionReducer.phase.macReached && !_phase.value.macReached
        val wasServerReached = _phase.value.serverReached
        val nextServerReached = connectionReducer.phase.serverReached
        val nowServerReached = nextServerReached && !wasServerReached

        _phase.value = connectionReducer.phase
        _cliBlock.value = connectionReducer.cliBlock

        // Pending and waiting deliveries resume only on the transition into reachable, not on
        // every publish while reachable.
        if (macReachedNow) {
            delivery.resumePending()
        }
        if (nowServerReached) {
            delivery.resumeWaiting()
        }
        // Once the Mac becomes reachable again, revive a failed stream and refetch history if due.
        if (macReachedNow && _selected.value != null) {
            val targetId = executionTargetId()
            // Observation is restarted only when it was started before and is currently failing.
            // An empty target id is skipped.
            if (streamFailing && eventObservationJob != null && targetId.isNotEmpty()) {
                startEventObservation(targetId)
            }
            if (autoRefetchDue()) {
                viewModelScope.launch { refreshConversationHistory() }
            }
        }
        _online.value = connectionReducer.phase.canBrowseTasks
        _canCreateTask.value =
            connectionReducer.phase.canBrowseTasks && _capabilities.value.canCreate == true
    }

    private fun parseInboxRequest(json: JSONObject?): CursorControlRequest? {
        json ?: return null
        // "requestId" is preferred and "id" is the fallback. A blank id or sessionId yields null,
        // and a blank kind defaults to "question".
        val id = json.optString("requestId").ifBlank { json.optString("id") }
        val sessionId = json.optString("sessionId")
        if (id.isBlank() || sessionId.isBlank()) return null
        return CursorControlRequest(
            id = id,
            kind = json.optString("kind").ifBlank { "question" },
            title = json.optString("title"),
            sessionId = sessionId,
        )
    }

    private fun autoRefetchDue(): Boolean {
        val hasTranscript = _state.value?.transcript?.isNotEmpty() == true
        return CursorHistoryHealthPolicy.shouldAutoRefetch(
            historyState = _historyState.value,
            hasTranscript = hasTranscript,
            historyFailure = _historyFailure.value,
            awaitingFirstRecord = awaitingFirstRecord,
        )
    }

    private fun recordHistoryFailure(code: String, error: Throwable) {
        _historyFailure.value = CursorHistoryFailurePolicy.classify(
            code = code,
            phase = connectionReducer.phase,
            phoneOffline = CursorHistoryFailurePolicy.isPhoneOffline(error),
        )
    }

    private suspend fun catchUpAfterRestore(
        restored: CompletableDeferred<Unit>,
        session: CursorSession,
    ) {
        // The generation is captured before awaiting the restore. If streamGeneration changes in
        // the meantime, this catch-up belongs to a superseded stream and is dropped.
        val generation = streamGeneration
        restored.await()
        if (generation != streamGeneration) return
        catchUpFromMacLoop(session)
    }

    private suspend fun catchUpFromMacLoop(session: CursorSession) {
        val generation = streamGeneration
        val source = session
        // Polls every 8 s. The loop stops once the view model goes inactive or streamGeneration
        // moves on.
        while (_active.value && generation == streamGeneration) {
            // History refetches are throttled to one per 8 s since the last attempt, even when the
            // policy says one is due.
            if (autoRefetchDue() && System.currentTimeMillis() - lastHistoryAttemptMs >= 8_000) {
                refreshConversationHistory()
            }
            // Provisional session ids get no history tail.
            if (!CursorNewSessionAdoptPolicy.isProvisional(source.id)) {
                val hasSnapshot = !streamStates[source.id]?.transcript.isNullOrEmpty()
                val phase = _state.value?.phase ?: source.phase
                val nowMs = System.currentTimeMillis()
                // Without a transcript snapshot the tail is fetched every pass, whatever the
                // catch-up policy decides.
                if (!hasSnapshot || CursorWatchPolicy.shouldCatchUp(phase, lastCatchUpMs, nowMs)) {
                    fetchHistoryTail(source, true)
                }
            }
            val watchedSource = sourceSession
            // The source session is rechecked at most once every 60 s.
            if (watchedSource != null &&
                System.currentTimeMillis() - lastSourceCheckMs >= 60_000
            ) {
                lastSourceCheckMs = System.currentTimeMillis()
                fetchHistoryTail(watchedSource)
            }
            delay(8_000)
        }
    }

    private suspend fun stream(sessionId: String) {
        // Suspends until the observation job ends, which includes cancellation by a later
        // startEventObservation.
        startEventObservation(sessionId).join()
    }

    private fun startEventObservation(sessionId: String): Job {
        // The previous job is cancelled so that only one observation runs at a time.
        eventObservationJob?.cancel()
        return viewModelScope.launch { observeEvents(sessionId) }
            .also { eventObservationJob = it }
    }

}
