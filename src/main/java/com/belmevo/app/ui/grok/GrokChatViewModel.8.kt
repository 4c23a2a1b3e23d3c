package com.belmevo.app.ui.grok

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.ui.cc.AgentDisplayMode
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

class GrokChatViewModel(
    val api: QuanemexCloudAPI,
    val agentDisplayMode: AgentDisplayMode
) : ViewModel() {
    val _open = MutableStateFlow<QuanemexCloudAPI.GrokSession?>(null)
    val _blocks = MutableStateFlow<List<GrokBlock>>(emptyList())
    private val _historyFailed = MutableStateFlow(false)
    private val _catchUpFailed = MutableStateFlow(false)
    val _createFailed = MutableStateFlow(false)
    private val _sendFailureNotice = MutableStateFlow<String?>(null)
    private val _olderPageFailed = MutableStateFlow(false)
    private val _firstScreenExplain = MutableStateFlow(false)
    private val _lastHistoryFailureCode = MutableStateFlow<String?>(null)

    private val _pending = MutableStateFlow<QuanemexCloudAPI.GrokEvent?>(null)
    private val _confirming = MutableStateFlow(false)

    private val _hasOlder = MutableStateFlow(false)
    val heldCatchUpEvents = GrokHistoryLiveGate<QuanemexCloudAPI.GrokEvent>()

    private val _loadingOlder = MutableStateFlow(false)
    var committedStart = 0

    private var after = 0
    var historyInFlight = false
    private var historyMediaCapable = false
    private var sourceCursorCapable = false
    private var sourceEpoch: String? = null
    private var sourceRevision: Int? = null
    private var historyGeneration = 0
    private var activityRevision = 0
    private var restoredCachedPaper = false
    private var hasLoadedOlderPage = false
    private var historyState: GrokHistorySyncState = GrokHistorySyncState.Idle
    lateinit var requestScope: GrokHistoryRequestScope
    private var olderPageState: GrokOlderPageState = GrokOlderPageState.Idle
    private var lastMacTail: List<GrokCachedTurn>? = null
    private var stagedCatchUp: Pair<GrokHistoryRequestScope, GrokHistoryCatchUpBatch>? = null
    private var recoveryJob: Job? = null

    // MARK: - Commands

    /** Opens a session, resets all per-session state and starts loading its history. */
    fun openSession(session: QuanemexCloudAPI.GrokSession, pin: Boolean) {
        api.rememberGrokSessionSources(listOf(session))
        restoredCachedPaper = false
        _open.value = session
        if (pin) agentDisplayMode.setCurrentSession("grokbuild", session.key, session.cwd)
        after = 0
        hasLoadedOlderPage = false
        _loadingOlder.value = false
        // Bumping the generation makes history work launched for an earlier session fail its
        // isCurrentObservation check and drop its results.
        historyGeneration += 1
        requestScope = GrokHistoryRequestScope(
            accountId(),
            session.sourceDeviceId.orEmpty(),
            session.key,
            historyGeneration
        )
        historyState = GrokHistorySyncState.Loading
        historyInFlight = true
        committedStart = 0
        resetWindow()
        lastMacTail = null
        stagedCatchUp = null
        heldCatchUpEvents.clear()
        _hasOlder.value = false
        _pending.value = null
        _confirming.value = false
        _historyFailed.value = false
        _catchUpFailed.value = false
        _olderPageFailed.value = false
        _firstScreenExplain.value = false
        _createFailed.value = false
        _sendFailureNotice.value = null
        _lastHistoryFailureCode.value = null
        olderPageState = GrokOlderPageState.Idle
        historyMediaCapable = false
        sourceCursorCapable = false
        sourceEpoch = null
        sourceRevision = null
        resetRecoveryBudget()
        cancelHistoryMedia()
        recoveryJob?.cancel()
        updateTurnLifecycle(GrokTurnLifecycleState())
        // Blocks are cleared before publishing so the previous session's content is never drawn
        // under the new one.
        _blocks.value = emptyList()
        historyState = GrokHistorySyncState.Loading
        publishCanvas()
        startFirstScreenTimer()

        // Account and generation are snapshotted here so each launched coroutine can tell whether
        // another session was opened while it was suspended.
        val generation = historyGeneration
        val account = accountId()
        viewModelScope.launch {
            restoreCachedPaper(session.key, session.sourceDeviceId.orEmpty())
            // If another openSession ran during the cache restore, stop here so this stale session
            // neither watches nor loads history.
            if (!isCurrentObservation(account, generation, session.key)) return@launch
            startWatching()
            loadHistory(sessionId = session.key, reason = GrokHistoryPinReason.OPEN, alreadyClaimed = true)
        }
        viewModelScope.launch {
            // A failed seen-mark is swallowed and does not affect opening the session.
            runCatching { api.markGrokSessionSeen(session.key) }
        }
        viewModelScope.launch {
            if (isCurrentObservation(account, generation, session.key)) refreshNow()
        }
    }

    /** Cancels the running turn of the open session. */
    fun cancelTurn() {
        val session = _open.value ?: return
        val generation = historyGeneration
        val account = accountId()
        // The activity revision is snapshotted so a cancel whose activity has changed before or
        // after the API call is not applied.
        val activity = activityRevision
        viewModelScope.launch {
            if (
                !isCurrentObservation(account, generation, session.key) ||
                activity != activityRevision
            ) return@launch
            val result = runCatching {
                // Each cancel request gets a fresh random id.
                api.cancelGrok(session.key, UUID.randomUUID().toString())
            }
            // The turn is reset only when the API returned true, this coroutine was not cancelled,
            // the same session and generation are still open, and no activity changed meanwhile.
            if (
                result.isSuccess &&
                result.getOrNull() == true &&
                isActive &&
                isCurrentObservation(account, generation, session.key) &&
                activity == activityRevision
            ) {
                updateTurnLifecycle(GrokTurnLifecycleState())
                refresh()
            }
        }
    }

    // MARK: - Project picker

    fun getProjectPickerAccountId(): String = accountId()
    suspend fun projectPickerSessions(): QuanemexCloudAPI.GrokSessionsResult = api.getGrokSessions()
    suspend fun listDir(path: String?): QuanemexCloudAPI.CCDirListing = api.grokListDir(path)


    /**
     * Loads an older history page. Returns true only when an older page was installed for the
     * still-open session.
     */
    suspend fun loadHistoryPage(): Boolean {
        val session = _open.value ?: return false
        val key = session.key ?: return false
        // An installed older page lowers the start, e.g. 40 before and 20 after gives true.
        val before = paperStart()
        loadEarlier(key)
        val current = _open.value
        // If the open session changed during the load, this returns false even if the start moved.
        return current?.key == key && paperStart() < before
    }

    fun loadEarlier() {
        val session = _open.value ?: return
        // Skips when no older page is known or a load is already running, so pages are not
        // requested twice.
        if (!_hasOlder.value || _loadingOlder.value) return
        viewModelScope.launch { loadEarlier(session.key) }
    }

}
