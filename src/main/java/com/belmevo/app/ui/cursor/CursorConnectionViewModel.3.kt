package com.belmevo.app.ui.cursor

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.ui.cc.AgentDisplayMode
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

final class CursorConnectionViewModel internal constructor(
    private val api: QuanemexCloudAPI,
    private val displayMode: AgentDisplayMode,
    private val store: CursorSessionStore
) : ViewModel() {

    /**
     * Starts Disconnected, so active and online both begin false.
     */
    private val _phase = MutableStateFlow(CursorConnectionPhase.Disconnected)
    val phase: StateFlow<CursorConnectionPhase> = _phase
    /**
     * WhileSubscribed(5000) keeps the upstream alive for five seconds after the last collector
     * leaves, so a brief resubscribe keeps the value; until collected this reads false.
     */
    val active: StateFlow<Boolean> = _phase.map { it != CursorConnectionPhase.Disconnected }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)
    val online: StateFlow<Boolean> = _phase.map { it == CursorConnectionPhase.Connected }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)
    private val _cliBlock = MutableStateFlow<CursorCliBlock?>(null)
    val cliBlock: StateFlow<CursorCliBlock?> = _cliBlock
    private val _sessions = MutableStateFlow<List<CursorSession>>(emptyList())
    val sessions: StateFlow<List<CursorSession>> = _sessions
    private val _capabilities = MutableStateFlow(CursorCapabilities())
    val capabilities: StateFlow<CursorCapabilities> = _capabilities
    /**
     * Reads "local" until the first collection maps the capabilities.
     */
    val runtimeKind: StateFlow<String> = _capabilities.map { it.runtime }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "local")
    private val _canCreateTask = MutableStateFlow(false)
    val canCreateTask: StateFlow<Boolean> = _canCreateTask
    private val _selected = MutableStateFlow<CursorSession?>(null)
    val selected: StateFlow<CursorSession?> = _selected
    private val _state = MutableStateFlow<CursorSessionState?>(null)
    val state: StateFlow<CursorSessionState?> = _state
    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading
    private val _historyState = MutableStateFlow(CURSOR_HISTORY_STATE_IDLE)
    val historyState: StateFlow<String> = _historyState
    private val _historyFailure = MutableStateFlow(CursorHistoryFailure.NONE)
    val historyFailure: StateFlow<CursorHistoryFailure> = _historyFailure
    private val _sourceMissing = MutableStateFlow(false)
    val sourceMissing: StateFlow<Boolean> = _sourceMissing
    private val _revalidateRequests = MutableStateFlow(0)
    val revalidateRequests: StateFlow<Int> = _revalidateRequests
    private val _conversationRefreshState = MutableStateFlow("")
    val conversationRefreshState: StateFlow<String> = _conversationRefreshState
    private val _paperLoading = MutableStateFlow(false)
    val paperLoading: StateFlow<Boolean> = _paperLoading

    private val _requests = MutableStateFlow<List<CursorControlRequest>>(emptyList())

    /**
     * The policy gets both the streaming flag and the pending requests; a null state counts as not
     * streaming.
     */
    val sending: StateFlow<Boolean> = combine(_state, _requests) { sessionState, requests ->
        CursorSessionStatusPolicy.shouldThink(
            sessionState?.phase?.isStreaming == true,
            requests
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    private val _lastDeliveryState = MutableStateFlow(CURSOR_LAST_DELIVERY_NONE)
    val lastDeliveryState: StateFlow<String> = _lastDeliveryState
    private val _error = MutableStateFlow("")
    val error: StateFlow<String> = _error
    private val _newTaskRequested = MutableStateFlow(false)
    val newTaskRequested: StateFlow<Boolean> = _newTaskRequested

    val requests: StateFlow<List<CursorControlRequest>> = _requests
    private val _confirmingIds = MutableStateFlow<Set<String>>(emptySet())
    val confirmingIds: StateFlow<Set<String>> = _confirmingIds
    private val _composerRestore = MutableStateFlow(CursorComposerRestore.empty())
    val composerRestore: StateFlow<CursorComposerRestore> = _composerRestore
    private val _mergingReview = MutableStateFlow(false)
    val mergingReview: StateFlow<Boolean> = _mergingReview
    private val _firstLoadDone = MutableStateFlow(false)
    val firstLoadDone: StateFlow<Boolean> = _firstLoadDone

    // True once the selected session is found in the list or bound by its own state.
    val everBound: StateFlow<Boolean> = combine(_selected, _state, _sessions) { session, state, list ->
        session != null && (
            list.any { it.id == session.id } ||
                (state?.sessionId == session.id &&
                    CursorSessionBindingTransitionPolicy.isBound(session, state))
                )
    }.distinctUntilChanged().stateIn(viewModelScope, SharingStarted.Eagerly, false)

    private val _continuationAcknowledged = MutableStateFlow<CursorContinuationAcknowledgement?>(null)
    /**
     * True when the acknowledgement targets the current state's session; when both the
     * acknowledgement and the state are null, this compares null with null and also yields true.
     */
    val continuationAcknowledged: StateFlow<Boolean> = combine(_state, _continuationAcknowledged) { session, acknowledgement ->
        acknowledgement?.target == session?.id
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    private val _officialModels = MutableStateFlow<List<CursorOfficialModel>>(emptyList())
    val officialModels: StateFlow<List<CursorOfficialModel>> = _officialModels
    private val _modelsFetching = MutableStateFlow(false)
    val modelsFetching: StateFlow<Boolean> = _modelsFetching
    private val _modelsFetchFailed = MutableStateFlow(false)
    val modelsFetchFailed: StateFlow<Boolean> = _modelsFetchFailed

    // Absent until the first usage fetch lands.
    private val _usageSnapshot = MutableStateFlow<CursorUsagePolicy.OfficialWindow?>(null)
    val usageSnapshot: StateFlow<CursorUsagePolicy.OfficialWindow?> = _usageSnapshot

    // The model choice for the next turn.
    private val _selectedModelId = MutableStateFlow(CursorSessionStore.DEFAULT_MODEL)
    val selectedModelId: StateFlow<String> = _selectedModelId

    private val _windowStart = MutableStateFlow(0)
    val windowStart: StateFlow<Int> = _windowStart
    /**
     * False while there is no state or no total; otherwise true only when the window starts past
     * the first entry.
     */
    val hasOlder: StateFlow<Boolean> = state.map { it?.total?.let { _ -> it.windowStart > 0 } ?: false }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)
    private val _detachedWindow = MutableStateFlow<CursorDetachedWindow?>(null)
    val detachedWindow: StateFlow<CursorDetachedWindow?> = _detachedWindow
    private val _reanchorEpoch = MutableStateFlow(0)
    val reanchorEpoch: StateFlow<Int> = _reanchorEpoch
    private val _continuationTarget = MutableStateFlow<String?>(null)
    val continuationTarget: StateFlow<String?> = _continuationTarget
    private val _openingContinuation = MutableStateFlow(false)
    val openingContinuation: StateFlow<Boolean> = _openingContinuation
    private val _turnWasInterrupted = MutableStateFlow(false)
    val turnWasInterrupted: StateFlow<Boolean> = _turnWasInterrupted
    private val _olderHistoryFailure = MutableStateFlow<String?>(null)
    val olderHistoryFailure: StateFlow<String?> = _olderHistoryFailure
    private val _stopRequestedTarget = MutableStateFlow<String?>(null)
    val stopRequestedTarget: StateFlow<String?> = _stopRequestedTarget
    private val _sourceHasNewContent = MutableStateFlow(false)
    val sourceHasNewContent: StateFlow<Boolean> = _sourceHasNewContent

    private var catchUpJob: Job? = null
    private var eventObservationJob: Job? = null
    private var listPollJob: Job? = null
    private var streamJob: Job? = null
    private var mergeOwner: UUID? = null
    private var olderHistoryRequest: String? = null
    private var olderHistoryStartCursor: Pair<String, Long>? = null

    /**
     * Read and written from different threads, so each read must see the latest bump.
     */
    @Volatile
    private var streamGeneration = 0L

    internal fun setStreamGeneration(value: Long) {
        streamGeneration = value
        // A new stream generation ends any pending continuation open.
        _openingContinuation.value = false
    }

    fun enter() {
        // Coming back to the tab should land where the user left off.
        displayMode.setCursor(true)
        restoreLastSessionIfNeeded()
    }

    // Paints the cached list for the signed-in account. On an account switch the cached list
    // replaces the one on screen; on the first paint only an empty list is replaced.
    private fun paintCachedList() {
        // With no signed-in account nothing is painted and the cache account stays unchanged.
        val account = api.currentUserIdForStorage() ?: return
        // The same account is never repainted from cache, so a list already refreshed from the
        // server is not overwritten with older cached data.
        if (listCacheAccount == account) return
        val switchedAccount = listCacheAccount != null
        listCacheAccount = account
        if (switchedAccount || _sessions.value.isEmpty()) {
            _sessions.value = store.loadSessionList(account)
        }
    }

    /**
     * Null until the first paint, which is how paintCachedList tells a first paint apart from an
     * account switch.
     */
    private var listCacheAccount: String? = null

    // Persists the on-screen list for the signed-in account, leaving out provisional sessions.
    private fun persistVerifiedList() {
        // With no signed-in account nothing is saved.
        val account = api.currentUserIdForStorage() ?: return
        // Only save under the account whose list is on screen.
        if (listCacheAccount != account) return
        store.saveSessionList(account, _sessions.value.filterNot { CursorNewSessionAdoptPolicy.isProvisional(it.id) })
    }

    // Reopens the last-open session when nothing is selected and the restore policy allows it.
    internal fun restoreLastSessionIfNeeded() {
        // An existing selection is never replaced by a restore.
        if (_selected.value != null) return
        paintCachedList()
        val key = displayMode.currentKey("cursor").value
        // An empty cwd stands in when no session ref is stored.
        val cwd = displayMode.currentSessionRef("cursor").value?.cwd ?: ""
        val ids = _sessions.value.map { it.id }
        if (CursorLastSessionRestorePolicy.shouldOpenRestoredSession(key, ids, _firstLoadDone.value)) {
            select(CursorLastSessionRestorePolicy.restoredSession(key ?: "", cwd, _sessions.value))
        }
    }

    fun exit() {
        cancelHistoryRefresh()
        setStreamGeneration(streamGeneration + 1)
        // Bumping the generation drops results that complete after leaving; in-flight
        // confirmations are cleared too.
        olderHistoryRequest = null
        olderHistoryStartCursor = null
        _confirmingIds.value = emptySet()
        mergeOwner = null
        _mergingReview.value = false
        displayMode.setCursor(false)
        eventObservationJob?.cancel()
        eventObservationJob = null
        streamJob?.cancel()
        catchUpJob?.cancel()
        // Only exit stops list polling; showSessions leaves it running.
        listPollJob?.cancel()
    }

    // Returns to the session list; list polling keeps running.
    fun showSessions() {
        cancelHistoryRefresh()
        setStreamGeneration(streamGeneration + 1)
        olderHistoryRequest = null
        olderHistoryStartCursor = null
        eventObservationJob?.cancel()
        eventObservationJob = null
        // Streaming and catch-up are cancelled before the selection and state are cleared.
        streamJob?.cancel()
        catchUpJob?.cancel()
        _selected.value = null
        _state.value = null
        resetTranscriptWindow()
        // Clearing the stored session ref means a later enter has nothing to restore.
        displayMode.setCurrentSession("cursor", null)
    }

    // Opens the start page for a new task, when task creation is allowed.
    fun requestNewTask() {
        // Without permission to create tasks the request is ignored and the view is left as is.
        if (!_canCreateTask.value) return
        // enter() may reopen the last session, so showSessions() must run after it to clear that
        // selection and leave the start page showing.
        enter()
        showSessions()
        _newTaskRequested.value = true
    }

    // One-shot: the UI clears the request once handled.
    fun consumeNewTaskRequest() { _newTaskRequested.value = false }

    /**
     * The Job is returned so callers can join or cancel the probe.
     */
    fun probe(): Job { return viewModelScope.launch { probeNow() } }

    /**
     * The refresh is fetched with the ENTER reason.
     */
    fun refresh(): Job { return viewModelScope.launch { refreshOnce(CursorSidebarSyncPolicy.ListFetchReason.ENTER) } }

}
