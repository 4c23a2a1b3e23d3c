package com.belmevo.app.ui.chat

import android.app.Application
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.belmevo.app.connection.ConnectionGate
import com.belmevo.app.data.crypto.E2EAccountCoordinator
import com.belmevo.app.data.local.AccountIsolationPurge
import com.belmevo.app.data.local.ChatMessageDao
import com.belmevo.app.data.local.PreferencesManager
import com.belmevo.app.data.model.ChatMessage
import com.belmevo.app.data.model.ToolCallInfo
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
import com.belmevo.app.websocket.ConnectionState
import com.belmevo.app.websocket.UnifiedWSManager
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

class ChatViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        private const val TAG = "ChatViewModel"
        /** Max staged attachments per turn. */
        const val MAX_ATTACHMENTS = 5
        /** Max single-file size (50 MB). */
        const val MAX_UPLOAD_FILE_SIZE = 50 * 1024 * 1024
    }

    private var capturedInvalidationRevision = 0L
    private var capturedLegacyRevision = 0L
    private var cloudCatchUpBatch: CloudHistoryCatchUpBatch<ChatMessage>? = null
    private var cloudCatchUpJob: Job? = null
    private var cloudCatchUpScope: String? = null
    private var cloudDraftScope: String? = null
    private var cloudLegacyRevision = 0L
    private var cloudLiveRevision = 0L
    private var cloudRetryAttempt = 0
    private var cloudRetryJob: Job? = null
    private var cloudRetryScope: String? = null
    private var cloudUpstreamRequest: String? = null
    private var cloudUpstreamSentAt: Pair<String, Long>? = null
    private var cloudUpstreamTimeoutJob: Job? = null
    private var computerDraftScope: String? = null
    private var historyCursorScope: String? = null
    private var manualRefreshAwaitingInvalidation = false
    private var observedRailComputerId: String? = null
    private var olderHistoryCursor: String? = null
    private var paperWindowJob: Job? = null
    private var pendingCloudRailBaseRevision: Int? = null
    private var pendingCloudRailComputerId: String? = null
    private var railAccountId: String? = null
    private var railCloudRevision: Int? = null
    private var railForeground = false
    private var railLifecycleJob: Job? = null
    private var railRefreshGeneration = 0L
    private var railRetryPastBaseOnce = false
    private var railRosterFailed = false
    private var railRosterJob: Job? = null
    private var railSelectionEpoch = 0L
    private var railSyncFailed = false
    private var railSyncJob: Job? = null

    /** Rail usage refresh job and the target it publishes for. */
    private var railUsageGeneration = 0L
    private var railUsageJob: Job? = null
    private var railUsageTarget: AgentRailPresenceTarget? = null

    private var recoverSendsAgain = false
    private var recoveringSends = false
    private var refreshBadgeDismissJob: Job? = null
    private var refreshTimeoutJob: Job? = null
    private var replyTimeoutJob: Job? = null
    private var savedRailComputerId: String? = null

    private val agentDisplayMode: AgentDisplayMode
    private val auth: SupabaseAuth
    private val wsManager: UnifiedWSManager
    private val chatMessageDao: ChatMessageDao
    private val preferencesManager: PreferencesManager
    private val voiceCapture: VoiceCaptureManager
    private val cloudApi: QuanemexCloudAPI
    private val connectionGate: ConnectionGate
    private val subscriptions: SubscriptionRepository
    private val e2eCoordinator: E2EAccountCoordinator
    private val cursorSessionStore: CursorSessionStore
    private val accountIsolation: AccountIsolationPurge
    private val networkMonitor: NetworkMonitor
    private val quanemexTasks: QuanemexTaskStore
    private val connectedApps: ConnectedAppsStore

    private val _showBindPrompt: MutableSharedFlow<Unit>
    val showBindPrompt: SharedFlow<Unit>

    val pendingChatDraft: StateFlow<String?>
    val voiceIsRecording: StateFlow<Boolean>
    val voiceNotices: SharedFlow<VoiceCaptureManager.Notice>
    val connectionMode: StateFlow<String>
    val subscriptionState: StateFlow<AccountSubscriptionState>
    val liveVoiceGuideDone: StateFlow<Boolean>

    private val _activeSessionKey: MutableStateFlow<String?>
    /** The active agent session key. */
    val activeSessionKey: StateFlow<String?>

    /** Phone-local store of the preferred agent IDs. */
    private val preferredMacAgentPrefs: SharedPreferences
    private val railPreferences: AgentRailPreferences
    /**
     * Starts empty; collectors see an empty list before any saved IDs are loaded.
     */
    private val _preferredMacAgentIds = MutableStateFlow<List<PreferredMacAgentId>>(emptyList())
    private val agentDisplay: AgentDisplayStore
    val preferredMacAgentIds: StateFlow<List<PreferredMacAgentId>> =
        _preferredMacAgentIds.asStateFlow()

    private val _macAgentRoster =
        MutableStateFlow<List<PreferredMacAgentSnapshot>>(emptyList())
    /**
     * Null is the starting value, before any percentage has been published; collectors must handle
     * it as distinct from zero.
     */
    private val _ccUsedPercent = MutableStateFlow<Int?>(null)
    val ccUsedPercent: StateFlow<Int?> = _ccUsedPercent.asStateFlow()

    /**
     * Null until a value is published, the same as ccUsedPercent.
     */
    private val _codexUsedPercent = MutableStateFlow<Int?>(null)
    val codexUsedPercent: StateFlow<Int?> = _codexUsedPercent.asStateFlow()

    /**
     * The rail starts in CHECKING before any computer state is known.
     */
    private val _railPhase = MutableStateFlow(AgentRailComputerPhase.CHECKING)
    val railPhase: StateFlow<AgentRailComputerPhase> = _railPhase.asStateFlow()

    private val _railComputers =
        MutableStateFlow<List<Pair<String, String>>>(emptyList())

    val railComputers: StateFlow<List<Pair<String, String>>> = _railComputers.asStateFlow()
    private val _railComputerName = MutableStateFlow("")
    val railComputerName: StateFlow<String> = _railComputerName.asStateFlow()
    private val _railRefreshFailed = MutableStateFlow(false)
    val railRefreshFailed: StateFlow<Boolean> = _railRefreshFailed.asStateFlow()
    private val _railTiles = MutableStateFlow<List<PreferredMacAgentSnapshot>>(emptyList())
    val railTiles: StateFlow<List<PreferredMacAgentSnapshot>> = _railTiles.asStateFlow()
    private val _additionalRailComputerIds = MutableStateFlow<List<String>>(emptyList())
    val additionalRailComputerIds: StateFlow<List<String>> = _additionalRailComputerIds.asStateFlow()
    private val _canChooseCloudTargets = MutableStateFlow(false)
    val canChooseCloudTargets: StateFlow<Boolean> = _canChooseCloudTargets.asStateFlow()

    private var railUsage = emptyMap<Pair<String, String>, AgentRailUsageSnapshot>()
    private var railUsageRaw = emptyMap<Pair<String, String>, String>()
    private var railPresenceView: AgentRailPresenceView? = null
    private var railAccountGeneration = 0L
    private val railPresence: AgentRailPresenceObserver

    /** Tracks whether the app is in the foreground for the agent rail. */
    private val railLifecycle = object : DefaultLifecycleObserver {
        override fun onStart(owner: LifecycleOwner) {
            railForeground = true
        }

        override fun onStop(owner: LifecycleOwner) {
            railForeground = false
        }
    }

    private val _cloudPaperOrigins: MutableStateFlow<Map<String, Boolean>>
    val cloudPaperOrigins: StateFlow<Map<String, Boolean>>

    private val cloudHistoryCheckpoints: SharedPreferences
    private val paperBounds: MutableStateFlow<ChatPaperBounds>
    /**
     * Starts true, so the paper begins pinned to the newest rows.
     */
    private var paperFollowsLatest = true
    private val _paperPinnedToLatest: MutableSharedFlow<Unit>
    val paperPinnedToLatest: SharedFlow<Unit>
    val paperWindow: StateFlow<ChatPaperWindow>

    /** Chronological (oldest first). */
    val messages: StateFlow<List<ChatMessage>>

    val firstPromptRow: StateFlow<ChatMessage?>
    private val _historyEndScope: MutableStateFlow<String?>
    val historyEndScope: StateFlow<String?>
    private val historyOverlay: MutableStateFlow<CloudHistoryOverlay>
    /**
     * LinkedHashMap keeps insertion order, so iterating the held rows yields them in the order
     * they were held, not sorted by key.
     */
    private val heldCloudRows: LinkedHashMap<String, ChatMessage>

    private val cloudInvalidations = CloudHistoryInvalidations()

    private val cloudPushProofs: List<PushReadEvidence.Snapshot>

    private val firstPaperFailure: MutableStateFlow<Pair<String, CloudHistoryReadFailure>?>

    private val cloudUpstream =
        MutableStateFlow<Pair<String, CloudUpstreamSync>?>(null)

    private val firstPaperRetrying = MutableStateFlow<String?>(null)

    val firstPaperState: StateFlow<CloudFirstPaperState>

    private val _streamingText: MutableStateFlow<String>
    val streamingText: StateFlow<String>
    private val _streamingThinking: MutableStateFlow<String>
    val streamingThinking: StateFlow<String>

    private val _thinkingActive = MutableStateFlow(false)
    val thinkingActive: StateFlow<Boolean> = _thinkingActive.asStateFlow()

    /** Billing URL to open in the browser. */
    private val _openBillingUrl = MutableSharedFlow<String>(extraBufferCapacity = 1)
    /**
     * With no replay and a one-slot buffer, tryEmit succeeds without suspending while a collector
     * is busy, but a URL emitted when nothing is collecting is dropped rather than kept for a
     * later subscriber.
     */
    val openBillingUrl: SharedFlow<String> = _openBillingUrl.asSharedFlow()

    private val _creatingCheckout = MutableStateFlow(false)
    val creatingCheckout: StateFlow<Boolean> = _creatingCheckout.asStateFlow()

    /**
     * Setting the same boolean twice does not re-notify collectors, because StateFlow only emits
     * changes.
     */
    private val _isWaitingForReply = MutableStateFlow(false)
    val isWaitingForReply: StateFlow<Boolean> = _isWaitingForReply.asStateFlow()

    private val _unconfirmedQueued: MutableStateFlow<Set<String>>
    val turnQueueStatus: StateFlow<String?>
    val turnObserved: StateFlow<Boolean>

    private val _turnNotices = MutableStateFlow<Map<String, String>>(emptyMap())
    val turnNotice: StateFlow<String?>

    /** Tool calls currently running for the in-flight turn. */
    private val _activeToolCalls: MutableStateFlow<List<ToolCallInfo>>
    val activeToolCalls: StateFlow<List<ToolCallInfo>>

    private val _quotedText = MutableStateFlow("")
    val quotedText: StateFlow<String> = _quotedText.asStateFlow()

    private val _pendingAttachments: MutableStateFlow<List<PendingAttachment>>
    val pendingAttachments: StateFlow<List<PendingAttachment>>

    private val _composerError: MutableStateFlow<String?>
    val composerError: StateFlow<String?>

    val queuedMessageIds: StateFlow<Set<String>>

    private val waitingSendIds: ObservedIdSet

    /** ID -> its upload job. */
    private val uploadingSends = java.util.Collections.synchronizedMap(
        mutableMapOf<String, Job>(),
    )

    /**
     * Single add, remove and contains calls are atomic, but iterating this set needs a
     * synchronized block on the set itself, or a concurrent change can throw.
     */
    private val deletingSends = java.util.Collections.synchronizedSet(
        mutableSetOf<String>(),
    )

    private val outbox: QuanemexOutboxStore
    /**
     * Same rule as deletingSends: lone calls are atomic, iteration must hold the set's own lock.
     */
    private val outboxWrites = java.util.Collections.synchronizedSet(
        mutableSetOf<String>(),
    )
    private val outboxPickUploads: Map<String, Deferred<String>>
    /**
     * Lone get and put calls are atomic; checking then inserting an entry takes two calls, so both
     * must run under the map's lock to stay one step.
     */
    private val pickUploads = java.util.Collections.synchronizedMap(
        mutableMapOf<String, Deferred<String>>(),
    )

    private val _availableAgents: MutableStateFlow<List<PickerOption>>
    val availableAgents: StateFlow<List<PickerOption>>
    private val _currentAgentId: MutableStateFlow<String?>
    val currentAgentId: StateFlow<String?>

    private val _agentCreationError = MutableStateFlow<String?>(null)
    val agentCreationError: StateFlow<String?> = _agentCreationError.asStateFlow()

    /** One-shot signal carrying the new agent's id after a successful create. */
    private val _agentCreated = MutableSharedFlow<String>(extraBufferCapacity = 1)
    /**
     * Same delivery as openBillingUrl: one buffered slot and no replay, so an agent id emitted
     * before the screen collects is lost.
     */
    val agentCreated: SharedFlow<String> = _agentCreated.asSharedFlow()

    private val _creatingAgent = MutableStateFlow(false)
    val creatingAgent: StateFlow<Boolean> = _creatingAgent.asStateFlow()

    private val _availableModels = MutableStateFlow<List<PickerOption>>(emptyList())
    val availableModels: StateFlow<List<PickerOption>> = _availableModels.asStateFlow()
    private val _currentModelId = MutableStateFlow<String?>(null)
    val currentModelId: StateFlow<String?> = _currentModelId.asStateFlow()

    private val _inputDraft = MutableStateFlow("")
    val inputDraft: StateFlow<String> = _inputDraft.asStateFlow()

    /**
     * A plain map with no lock of its own, unlike the synchronized collections above.
     */
    private val cloudDrafts = mutableMapOf<String, String>()
    private val computerDrafts = mutableMapOf<String, String>()

    val connectionState: StateFlow<ConnectionState>
    val reconnectAttempt: StateFlow<Int>
    val isAIProcessing: StateFlow<Boolean>

    /**
     * StateFlow drops a value equal to the current one, so setting IDLE while already IDLE emits
     * nothing to collectors.
     */
    private val _refreshState = MutableStateFlow(RefreshState.IDLE)
    val refreshState: StateFlow<RefreshState> = _refreshState.asStateFlow()
    /** Set while the explicit sign-out teardown is in flight. */
    private val signingOut: AtomicBoolean

}
