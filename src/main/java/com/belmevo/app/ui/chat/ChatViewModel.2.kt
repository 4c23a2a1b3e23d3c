package com.belmevo.app.ui.chat

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.viewModelScope
import com.belmevo.app.connection.ConnectionGate
import com.belmevo.app.data.crypto.E2EAccountCoordinator
import com.belmevo.app.data.local.AccountIsolationPurge
import com.belmevo.app.data.local.ChatMessageDao
import com.belmevo.app.data.local.PreferencesManager
import com.belmevo.app.data.model.ChatMessage
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.data.remote.SupabaseAuth
import com.belmevo.app.data.subscription.AccountSubscriptionState
import com.belmevo.app.data.subscription.SubscriptionRepository
import com.belmevo.app.service.PushReadEvidence
import com.belmevo.app.ui.cc.AgentDisplayMode
import com.belmevo.app.ui.connectedapps.ConnectedAppsStore
import com.belmevo.app.ui.cursor.CursorSessionStore
import com.belmevo.app.ui.nextingtasks.QuanemexTaskStore
import com.belmevo.app.util.NetworkMonitor
import com.belmevo.app.voice.VoiceCaptureManager
import com.belmevo.app.websocket.UnifiedWSManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import java.io.File
import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject

/**
 * Chat screen state for the active session. Most flows are built in the init blocks, and the
 * connection, account, rail and socket collectors all run in viewModelScope until the model is
 * cleared.
 */
class ChatViewModel @Inject constructor(
    private val agentDisplayMode: AgentDisplayMode,
    application: Application,
    private val auth: SupabaseAuth,
    val wsManager: UnifiedWSManager,
    val chatMessageDao: ChatMessageDao,
    val preferencesManager: PreferencesManager,
    private val voiceCapture: VoiceCaptureManager,
    val cloudApi: QuanemexCloudAPI,
    private val connectionGate: ConnectionGate,
    val subscriptions: SubscriptionRepository,
    private val e2eCoordinator: E2EAccountCoordinator,
    private val cursorSessionStore: CursorSessionStore,
    private val accountIsolation: AccountIsolationPurge,
    private val networkMonitor: NetworkMonitor,
    private val quanemexTasks: QuanemexTaskStore,
    private val connectedApps: ConnectedAppsStore
) : AndroidViewModel(application) {

    /** Whether the app process is at least started; gates the rail's periodic refresh. */
    private var railForeground = false

    /**
     * There is no replay, so a prompt emitted while nothing collects is lost. The one-slot buffer
     * lets a non-suspending emit succeed while a collector is still busy.
     */
    private val _showBindPrompt = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val showBindPrompt: SharedFlow<Unit> = _showBindPrompt.asSharedFlow()

    val pendingChatDraft = voiceCapture.pendingChatDraft

    val voiceIsRecording = voiceCapture.isRecording
    val voiceNotices = voiceCapture.notices

    // ── Raw preference / connection flows ─────────────────────────────

    val connectionMode: StateFlow<String> = preferencesManager.connectionModeState

    val subscriptionState: StateFlow<AccountSubscriptionState> = subscriptions.state

    /**
     * Starts as true so the guide stays hidden until the stored preference is read.
     */
    val liveVoiceGuideDone: StateFlow<Boolean> = preferencesManager.liveVoiceGuideDone
        .stateIn(viewModelScope, SharingStarted.Eagerly, true)

    private val _activeSessionKey = agentDisplayMode.unifiedPlaySession
    val activeSessionKey: StateFlow<String> = _activeSessionKey.asStateFlow()

    private val preferredMacAgentPrefs = getApplication<Application>()
        .getSharedPreferences("quanemex_preferred_mac_agents", Context.MODE_PRIVATE)

    /**
     * All values from one call go through a single editor, so they land in the same commit.
     */
    private val railPreferences = AgentRailPreferences(
        { key -> preferredMacAgentPrefs.getString(key, null) },
        { values ->
            val editor = preferredMacAgentPrefs.edit()
            values.forEach { (key, value) -> editor.putString(key, value) }
            // commit() writes synchronously on the calling thread. Its boolean result is not used.
            editor.commit()
        }
    )
    private val _preferredMacAgentIds = MutableStateFlow<List<PreferredMacAgentId>>(emptyList())
    val agentDisplay = AgentDisplayStore(
        viewModelScope,
        preferredMacAgentPrefs,
        { epoch, generation -> cloudApi.requestAgentDisplay(epoch, generation) },
        { epoch, generation, write ->
            cloudApi.requestAgentDisplay(epoch, generation, write)
        }
    )
    val preferredMacAgentIds = _preferredMacAgentIds.asStateFlow()
    private val _macAgentRoster =
        MutableStateFlow<List<PreferredMacAgentSnapshot>>(emptyList())

    private val _ccUsedPercent = MutableStateFlow<Int?>(null)
    val ccUsedPercent: StateFlow<Int?> = _ccUsedPercent.asStateFlow()

    val _codexUsedPercent = MutableStateFlow<Int?>(null)
    val codexUsedPercent: StateFlow<Int?> = _codexUsedPercent.asStateFlow()
    private val _railPhase =
        MutableStateFlow<AgentRailComputerPhase>(AgentRailComputerPhase.Pending)
    val railPhase: StateFlow<AgentRailComputerPhase> = _railPhase.asStateFlow()
    private val _railComputers =
        MutableStateFlow<List<Pair<String, String>>>(emptyList())
    val railComputers: StateFlow<List<Pair<String, String>>> = _railComputers.asStateFlow()
    private val _railComputerName =
        MutableStateFlow<String?>(null)
    val railComputerName: StateFlow<String?> = _railComputerName.asStateFlow()
    private val _railRefreshFailed =
        MutableStateFlow(false)
    val railRefreshFailed: StateFlow<Boolean> = _railRefreshFailed.asStateFlow()
    private val _railTiles =
        MutableStateFlow<List<PreferredMacAgentSnapshot>>(emptyList())
    private val railTiles: StateFlow<List<PreferredMacAgentSnapshot>> = _railTiles.asStateFlow()

    private val _additionalRailComputerIds = MutableStateFlow<List<String>>(emptyList())
    private val additionalRailComputerIds: StateFlow<List<String>> =
        _additionalRailComputerIds.asStateFlow()

    private val _canChooseCloudTargets = MutableStateFlow(true)
    val canChooseCloudTargets: StateFlow<Boolean> = _canChooseCloudTargets.asStateFlow()

    var railUsage: Map<Pair<String, String>, AgentRailUsageSnapshot> = emptyMap()
        private set
    private var railUsageRaw: Map<Pair<String, String>, String> = emptyMap()
    private var railPresenceView = AgentRailPresenceView()
    private var railAccountGeneration = -1L

    /** Presence requests are dropped if the account generation changes before or after the call. */
    val railPresence = AgentRailPresenceObserver(
        viewModelScope,
        { System.currentTimeMillis() },
        { target, previous ->
            check(target.accountGeneration == subscriptions.state.value.account.generation)
            val snapshot = cloudApi.getAgentPresence(
                target.accountId,
                target.computerId,
                previous
            )
            // Checked again after the call, so a snapshot fetched across an account switch throws
            // instead of being returned.
            check(target.accountGeneration == subscriptions.state.value.account.generation)
            snapshot
        },
        { view -> railPresenceView = view }
    )
    /**
     * Registered on the process lifecycle rather than a screen's, so this tracks whether the whole
     * app is started.
     */
    private val railLifecycle = object : DefaultLifecycleObserver {
        override fun onStart(owner: LifecycleOwner) { setRailForeground(true) }
        override fun onStop(owner: LifecycleOwner) { setRailForeground(false) }
    }

    val _cloudPaperOrigins = MutableStateFlow<Map<String, Boolean>>(emptyMap())
    val cloudPaperOrigins: StateFlow<Map<String, Boolean>> = _cloudPaperOrigins.asStateFlow()
    val cloudHistoryCheckpoints = getApplication<Application>()
        .getSharedPreferences("quanemex_cloud_history_checkpoints_v1", Context.MODE_PRIVATE)
    val paperBounds = MutableStateFlow(ChatPaperBounds(""))
    private var paperFollowsLatest = true
    private val _paperPinnedToLatest = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val paperPinnedToLatest: SharedFlow<Unit> = _paperPinnedToLatest.asSharedFlow()

    /**
     * The subscription state carries no value here. It only forces a rebuild when the account
     * changes.
     */
    private val paperWindow: StateFlow<ChatPaperWindow> = combine(
        connectionMode, activeSessionKey, subscriptions.state, paperBounds
    ) { mode, sessionKey, _, bounds ->
        val selection = paperSelection(mode, sessionKey)
        // Bounds taken for another selection are replaced with fresh ones.
        val current = bounds.takeIf { it.selection == selection }
            ?: ChatPaperBounds(selection).also { paperBounds.value = it }
        // Writing paperBounds above re-runs this combine with the same bounds instance.
        // distinctUntilChanged then drops that repeat instead of restarting the window.
        Triple(mode, sessionKey, current)
    }.distinctUntilChanged()
        .flatMapLatest { (mode, sessionKey, bounds) -> observePaperWindow(mode, sessionKey, bounds) }
        .distinctUntilChanged()
        .stateIn(viewModelScope, SharingStarted.Lazily, ChatPaperWindow.EMPTY)

    /**
     * Lazily starts on the first collector and keeps running after collectors leave.
     */
    val messages: StateFlow<List<ChatMessage>> = paperWindow
        .map { it.messages }
        .distinctUntilChanged()
        .stateIn(viewModelScope, SharingStarted.Lazily, emptyList())

    val firstPromptRow: StateFlow<ChatMessage?> = combine(
        connectionMode, activeSessionKey
    ) { mode, sessionKey -> mode to sessionKey }
        .flatMapLatest { (mode, sessionKey) -> observeFirstPromptRow(mode, sessionKey) }
        .distinctUntilChanged()
        .stateIn(viewModelScope, SharingStarted.Lazily, null)

    val _historyEndScope = MutableStateFlow<String?>(null)
    val historyEndScope: StateFlow<String?> = _historyEndScope.asStateFlow()
    val historyOverlay = MutableStateFlow<CloudHistoryOverlay?>(null)
    val heldCloudRows = LinkedHashMap<String, ChatMessage>()
    val cloudInvalidations = CloudHistoryInvalidations()
    val cloudPushProofs: MutableList<PushReadEvidence.Snapshot> = ArrayList()
    val firstPaperFailure = MutableStateFlow<Pair<String, CloudHistoryReadFailure>?>(null)
    val cloudUpstream = MutableStateFlow<Pair<String, CloudUpstreamSync>?>(null)
    val firstPaperRetrying = MutableStateFlow<String?>(null)

    /**
     * historyScope and connectionMode are read as plain values. This only recomputes when one of
     * the five combined flows emits.
     */
    val firstPaperState: StateFlow<CloudFirstPaperState> = combine(
        messages, _historyEndScope, firstPaperFailure, _cloudPaperOrigins, cloudUpstream
    ) { list, endScope, failure, origins, upstream ->
        val scope = historyScope
        val mode = connectionMode.value
        // For example, cloud mode with the scope's origin recorded as false and no messages is the
        // "empty cloud paper" case. Failure and upstream entries count only when they belong to
        // the current scope.
        CloudHistoryRecoveryPolicy.firstPaper(
            mode in setOf("cloud", "myopenclaw", "myhermes") &&
                origins[scope] == false && list.isEmpty(),
            endScope == scope,
            failure?.takeIf { it.first == scope }?.second,
            mode in CloudHistoryRecoveryPolicy.relayModes,
            upstream?.takeIf { it.first == scope }?.second
        )
    }.combine(firstPaperRetrying) { state, retrying ->
        // A retry of the current scope shows as loading unless there is nothing to show.
        if (retrying == historyScope && state != CloudFirstPaperState.None) {
            CloudFirstPaperState.Loading
        } else {
            state
        }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, CloudFirstPaperState.None)

    val _streamingText = MutableStateFlow("")
    /**
     * While a history overlay is shown, live streaming text is hidden. It returns once the overlay
     * is cleared.
     */
    val streamingText: StateFlow<String> = combine(_streamingText, historyOverlay) { text, overlay ->
        if (overlay == null) text else ""
    }.stateIn(viewModelScope, SharingStarted.Eagerly, "")
    val _streamingThinking = MutableStateFlow("")

    /**
     * Initializers and init blocks run in source order. This block must assign _quotedText before
     * quotedText below reads it.
     */
    init {
        streamingThinking = combine(_streamingThinking, historyOverlay) { thinking, overlay ->
            if (overlay == null) thinking else ""
        }.stateIn(viewModelScope, SharingStarted.Eagerly, "")
        _thinkingActive = MutableStateFlow(false)
        thinkingActive = combine(_thinkingActive, historyOverlay) { active, overlay ->
            active && overlay == null
        }.stateIn(viewModelScope, SharingStarted.Eagerly, false)
        _openBillingUrl = MutableSharedFlow(extraBufferCapacity = 1)
        openBillingUrl = _openBillingUrl.asSharedFlow()
        _creatingCheckout = MutableStateFlow(false)
        creatingCheckout = _creatingCheckout.asStateFlow()
        _isWaitingForReply = MutableStateFlow(false)
        isWaitingForReply = _isWaitingForReply.asStateFlow()
        _unconfirmedQueued = MutableStateFlow(emptySet())
        // The two queue sets are paired first because the typed combine overloads take at most
        // five flows. Connection state and mode are ignored and only trigger a recompute.
        turnQueueStatus = combine(
            combine(wsManager.queuedSessions, wsManager.accountCapQueuedSessions) { queued, capQueued ->
                queued to capQueued
            },
            _unconfirmedQueued,
            _activeSessionKey,
            wsManager.connectionState,
            connectionMode
        ) { (queued, capQueued), unconfirmed, sessionKey, _, _ ->
            when {
                // The account cap wins over the ordinary queue when a session is in both.
                sessionKey in capQueued -> TurnQueueStatus.ACCOUNT_CAP
                // Sends not yet confirmed by the socket still show as queued.
                sessionKey in queued || sessionKey in unconfirmed -> TurnQueueStatus.QUEUED
                else -> null
            }
        }.stateIn(viewModelScope, SharingStarted.Eagerly, null)
        // Connection state and mode are inputs only so the flag is re-evaluated when they change.
        turnObserved = combine(
            wsManager.observedTurns,
            _activeSessionKey,
            wsManager.connectionState,
            connectionMode
        ) { observed, sessionKey, _, _ ->
            sessionKey in observed
        }.stateIn(viewModelScope, SharingStarted.Eagerly, false)
        _turnNotices = MutableStateFlow(emptyMap())
        turnNotice = combine(_turnNotices, _activeSessionKey) { notices, sessionKey ->
            notices[sessionKey]
        }.stateIn(viewModelScope, SharingStarted.Eagerly, null)
        _activeToolCalls = MutableStateFlow(emptyList())
        activeToolCalls = combine(_activeToolCalls, historyOverlay) { calls, overlay ->
            if (overlay == null) calls else emptyList()
        }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
        _quotedText = MutableStateFlow(null)
    }

    val quotedText: StateFlow<String?> = _quotedText.asStateFlow()

    init {
        _pendingAttachments = MutableStateFlow(emptyList())
        pendingAttachments = _pendingAttachments.asStateFlow()
        _composerError = MutableStateFlow(null)
        composerError = _composerError.asStateFlow()
        queuedMessageIds = wsManager.messageQueueFlow
            .map { queue -> queue.map { it.id }.toSet() }
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptySet())
        waitingSendIds = ObservedIdSet()
        uploadingSends = LinkedHashMap()
        deletingSends = LinkedHashSet()
        // noBackupFilesDir is excluded from Android auto backup, so the outbox stays on this
        // device.
        outbox = QuanemexOutboxStore(File(application.noBackupFilesDir, "quanemex-outbox"))
        // Single add and remove calls are synchronized. Iterating still requires holding the set's
        // own lock.
        outboxWrites = Collections.synchronizedSet(LinkedHashSet())
        outboxPickUploads = LinkedHashMap()
        pickUploads = LinkedHashMap()
        _availableAgents = MutableStateFlow(listOf(PickerOption("main", "Main")))
        availableAgents = _availableAgents.asStateFlow()
        _currentAgentId = MutableStateFlow("main")
        currentAgentId = _currentAgentId.asStateFlow()
        _agentCreationError = MutableStateFlow(null)
        agentCreationError = _agentCreationError.asStateFlow()
        _agentCreated = MutableSharedFlow(extraBufferCapacity = 1)
        agentCreated = _agentCreated.asSharedFlow()
        _creatingAgent = MutableStateFlow(false)
        creatingAgent = _creatingAgent.asStateFlow()
        _availableModels = MutableStateFlow(emptyList())
        availableModels = _availableModels.asStateFlow()
        _currentModelId = MutableStateFlow(null)
        currentModelId = _currentModelId.asStateFlow()
        _inputDraft = MutableStateFlow("")
        inputDraft = _inputDraft.asStateFlow()
        cloudDrafts = LinkedHashMap()
        computerDrafts = LinkedHashMap()
        connectionState = wsManager.connectionState
        reconnectAttempt = wsManager.reconnectAttempt
        isAIProcessing = wsManager.isAIProcessing
        _refreshState = MutableStateFlow(RefreshState.IDLE)
        refreshState = _refreshState.asStateFlow()

        // The socket only gets a device id if one was stored earlier.
        application.getSharedPreferences("quanemex_device", Context.MODE_PRIVATE)
            .getString("device_id", null)
            ?.let { wsManager.setDeviceId(it) }
        wsManager.setAuth(auth)
        // Without an access token, no connection is started here.
        auth.accessToken?.let { wsManager.connect(it) }

        viewModelScope.launch { connectionGate.refresh() }
        // LifecycleRegistry brings a new observer up to the current state, so onStart fires at
        // once if the process is already started. addObserver must run on the main thread.
        ProcessLifecycleOwner.get().lifecycle.addObserver(railLifecycle)
        viewModelScope.launch {
            agentDisplay.state.collect { onAgentDisplayState(it) }
        }
        // While foregrounded in cloud mode, refresh the agent display every 10 s.
        viewModelScope.launch {
            // The flag and mode are checked once per tick, so a change takes effect within 10 s.
            // The loop ends only when viewModelScope is cancelled.
            while (true) {
                if (railForeground && connectionMode.value == "cloud") {
                    agentDisplay.refresh()
                }
                delay(10_000L)
            }
        }
        // Seeds the foreground flag from the process state at construction.
        setRailForeground(
            ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
        )
        // Unlike the generation collector below, this also handles the current account on start.
        viewModelScope.launch {
            subscriptions.state
                .map { it.account }
                .distinctUntilChanged()
                .collect { onAccountChanged(it) }
        }
        viewModelScope.launch {
            cloudApi.workDevices.railRoster.collect { onRailRoster(it) }
        }
        viewModelScope.launch {
            cloudApi.controlPreferenceUpdates.collect { onControlPreferenceUpdate(it) }
        }
        viewModelScope.launch {
            connectionMode.collect { onConnectionModeChanged(it) }
        }
        viewModelScope.launch {
            networkMonitor.available.collect { onNetworkAvailable() }
        }
        // The session is restored before the session list is requested, because both run in order
        // in one coroutine.
        viewModelScope.launch {
            if (connectionMode.value == "cloud") {
                restoreActiveSession(preferencesManager.getFastclawLastSession())
            }
            wsManager.sendGetSessions()
        }
        // Skips the current account so only later changes are handled.
        viewModelScope.launch {
            subscriptions.state
                .map { it.account.generation }
                .distinctUntilChanged()
                .drop(1)
                .collect { onAccountGenerationChanged(it) }
        }
        viewModelScope.launch {
            // History is retargeted only when the mode, session and account together resolve to a
            // different target.
            combine(
                connectionMode,
                activeSessionKey,
                subscriptions.state.map { it.account }
            ) { mode, sessionKey, account ->
                historyTarget(mode, sessionKey, account)
            }.distinctUntilChanged()
                .collect { onHistoryTargetChanged(it) }
        }
        viewModelScope.launch {
            // The raw socket state, the mode the server confirmed and the local mode are compared
            // together, so any one changing is handled.
            combine(
                wsManager.connectionState,
                wsManager.confirmedConnectionMode,
                connectionMode
            ) { state, confirmedMode, mode ->
                Triple(state, confirmedMode, mode)
            }.distinctUntilChanged()
                .collect { onTransportChanged(it) }
        }
        viewModelScope.launch {
            connectionState.collect { onConnectionState(it) }
        }
        viewModelScope.launch {
            wsManager.agentMessage.collect { handleAgentMessage(it) }
        }
        viewModelScope.launch {
            wsManager.toolEvent.collect { handleToolEvent(it) }
        }
        viewModelScope.launch {
            wsManager.userMessage.collect { handleUserMessage(it) }
        }
        viewModelScope.launch {
            wsManager.historyResult.collect { handleHistoryResult(it) }
        }
        viewModelScope.launch {
            wsManager.agentThinking.collect { handleAgentThinking(it) }
        }
        viewModelScope.launch {
            wsManager.agentDelta.collect { handleAgentDelta(it) }
        }
        viewModelScope.launch {
            wsManager.connectionState.collect { handleConnectionState(it) }
        }
        viewModelScope.launch {
            wsManager.turnActivity.collect { handleTurnActivity(it) }
        }
        viewModelScope.launch {
            wsManager.turnFailure.collect { handleTurnFailure(it) }
        }
        viewModelScope.launch {
            wsManager.pipelineComplete.collect { handlePipelineComplete(it) }
        }
        viewModelScope.launch {
            wsManager.messageAck.collect { handleMessageAck(it) }
        }
        // Starts false and is set last, after every collector has been launched.
        signingOut = AtomicBoolean(false)
    }
}
