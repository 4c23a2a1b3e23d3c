package com.belmevo.app.ui.cc

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.accessory.QuanemexAccessoryManager
import com.belmevo.app.data.crypto.E2ECodec
import com.belmevo.app.data.crypto.E2EKeyStore
import com.belmevo.app.data.local.AgentTranscriptCache
import com.belmevo.app.data.local.AgentWorkDeviceStore
import com.belmevo.app.data.local.NewSessionConfigStore
import com.belmevo.app.data.media.PhoneMediaRefusalLedger
import com.belmevo.app.data.model.CCAskRequest
import com.belmevo.app.data.model.CCEntry
import com.belmevo.app.data.model.CCFrame
import com.belmevo.app.data.model.CCSubagentRosterAgent
import com.belmevo.app.data.model.CCTodoList
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.ring.RingConversation
import com.belmevo.app.ui.components.EngineModelStore
import com.belmevo.app.util.AgentSendRetryTicker
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.SortedMap
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

class CCSessionViewModel @Inject constructor(
    @ApplicationContext internal val appContext: Context,
    internal val api: QuanemexCloudAPI,
    private val e2eCodec: E2ECodec,
    private val e2eKeyStore: E2EKeyStore,
    private val agentDisplayMode: AgentDisplayMode,
    private val presenceStore: CcPresenceStore,
    private val accessoryManager: QuanemexAccessoryManager,
    /** Engine model list + last choice. */
    val engineModels: EngineModelStore,
    val newSessionConfig: NewSessionConfigStore,
    private val workDevices: AgentWorkDeviceStore,
) : ViewModel() {

    /**
     * A replay-free flow with one buffer slot. tryEmit fits one pending value; emissions made
     * while nothing collects are dropped.
     */
    private val _draftRestores = MutableSharedFlow<String>(extraBufferCapacity = 1)
    val draftRestores = _draftRestores.asSharedFlow()
    private val _restoreRequests = MutableSharedFlow<AgentDraftRestore>(extraBufferCapacity = 1)
    val restoreRequests = _restoreRequests.asSharedFlow()
    private val _deletedSends = MutableSharedFlow<AgentDeletedSend>(extraBufferCapacity = 1)
    val deletedSends = _deletedSends.asSharedFlow()

    /**
     * Lazy, so CCOutboxStore.get runs on first use rather than during construction.
     */
    private val outbox: CCOutboxStore by lazy { CCOutboxStore.get(appContext) }

    // ── Live state ──────────────────────────────────────────────────────────

    private val _isWorking = MutableStateFlow(false)
    val isWorking = _isWorking.asStateFlow()
    private val _interruptPending = MutableStateFlow(false)
    val interruptPending = _interruptPending.asStateFlow()

    private val _turnWasInterrupted = MutableStateFlow(false)
    val turnWasInterrupted = _turnWasInterrupted.asStateFlow()

    /** The engine token for this transcript. */
    internal val engine = "cc"

    /**
     * Built during construction in declaration order, so accessoryCallback() runs before the
     * properties declared below are initialized.
     */
    private val accessoryAdapter = CCAccessoryAdapter(accessoryManager, accessoryCallback())

    /**
     * Runs after the properties above are set and before those declared below it.
     */
    init {
        AgentTranscriptCache.configure(appContext)
    }

    // ── State ───────────────────────────────────────────────────────────────

    internal val entries = mutableListOf<CCEntry>()
    private var total = 0
    private var committedMemoCarry = false
    internal var committedStartIndex = 0

    private var committedMemo: List<CCBlock> = emptyList()
    /**
     * Both start at -1, below the initial entriesVersion of 0, so neither matches a real version
     * or index until assigned.
     */
    private var committedMemoVersion: Int = -1
    private var committedMemoStart: Int = -1

    private val catchUpRetries = CCCatchUpRetryScheduler(viewModelScope)
    private val kInitialWindow = 40
    /**
     * Sorted by key, so iteration visits stream parts in ascending index order whatever order they
     * arrived in.
     */
    private val streamText: SortedMap<Int, StringBuilder> = sortedMapOf()
    private val streamThinking: SortedMap<Int, StringBuilder> = sortedMapOf()
    private val pending = mutableListOf<PendingBubble>()

    private val _blocks = MutableStateFlow<List<CCBlock>>(emptyList())
    val blocks = _blocks.asStateFlow()
    /**
     * Starts as Syncing, so observers see a sync in progress before any transcript is read.
     */
    private val _syncState = MutableStateFlow<CCSyncState>(CCSyncState.Syncing)
    val syncState = _syncState.asStateFlow()
    private val _catchUpCaption = MutableStateFlow<CCCatchUpCaption>(CCCatchUpCaption.Hidden)
    val catchUpCaption = _catchUpCaption.asStateFlow()
    /**
     * Compose snapshot state rather than a StateFlow, so reads of it during composition are
     * tracked and trigger recomposition.
     */
    private var restoredCachedPaper by mutableStateOf(false)
    /**
     * Starts true, so attaching is reported from construction until it is cleared.
     */
    private val _attaching = MutableStateFlow(true)
    val attaching = _attaching.asStateFlow()

    internal var entriesVersion: Int = 0
    internal var mediaGiveUpVersion: Int = 0
    private var detachedVersion: Int = 0
    private var detachedTail: DetachedTail? = null
    private var detached = false
    private var windowHiddenCarry = false
    private var windowJob: Job? = null

    internal var historySourceRevision: Int = 0
    private var historyReadPending = false
    private var stagedHistoryRead: Pair<String, CCHistoryReadBatch<CCEntry>>? = null
    private var lastKnownEntryCount: Int? = null
    private var localOlderMissingAt: Int? = null
    private var readingPosition: CCReadingPosition? = null
    private var catchUpReconcileFailed = false
    private var liveSyncFailures = 0

    private val _readFailure = MutableStateFlow<CCTranscriptReadFailure?>(null)
    val readFailure = _readFailure.asStateFlow()

    private val _sourceMissing = MutableStateFlow(false)
    val sourceMissing = _sourceMissing.asStateFlow()

    private val _historyRetryRequests = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val historyRetryRequests = _historyRetryRequests.asSharedFlow()

    private val _working = MutableStateFlow<CCWorking?>(null)
    val working = _working.asStateFlow()
    private var workingSinceMs: Long = 0L
    private val _fatalError = MutableStateFlow<String?>(null)
    val fatalError = _fatalError.asStateFlow()
    private val _transientError = MutableStateFlow<String?>(null)
    val transientError = _transientError.asStateFlow()

    private val _pendingQuestion = MutableStateFlow<CCFrame.ControlRequest?>(null)
    val pendingQuestion = _pendingQuestion.asStateFlow()
    private val _pendingTermPrompt = MutableStateFlow<CCFrame.TermPrompt?>(null)
    val pendingTermPrompt = _pendingTermPrompt.asStateFlow()

    internal val _activeAsk = MutableStateFlow<CCAskRequest?>(null)
    val activeAsk = _activeAsk.asStateFlow()

    private val _hasOlder = MutableStateFlow(false)
    val hasOlder = _hasOlder.asStateFlow()
    private val _loadingOlder = MutableStateFlow(false)
    val isLoadingOlder = _loadingOlder.asStateFlow()
    private val _olderPageFailed = MutableStateFlow(false)
    val olderPageFailed = _olderPageFailed.asStateFlow()
    private val _olderPageStatus = MutableStateFlow<String?>(null)
    val olderPageStatus = _olderPageStatus.asStateFlow()

    // ── Task list ───────────────────────────────────────────────────────────
    private val _todoList = MutableStateFlow<CCTodoList?>(null)
    val todoList = _todoList.asStateFlow()
    /**
     * Public and mutable so the UI can toggle it directly; starts collapsed.
     */
    val taskListPanelCollapsed: MutableStateFlow<Boolean> = MutableStateFlow(true)

    // ── Subagent roster ─────────────────────────────────────────────────────
    private val _subagentRoster = MutableStateFlow<List<CCSubagentRosterAgent>>(emptyList())
    val subagentRoster = _subagentRoster.asStateFlow()
    /** Default-COLLAPSED. */
    val subagentRosterExpanded = MutableStateFlow(false)

    // ── File preview ────────────────────────────────────────────────────────
    private val _filePreviewSessionId = MutableStateFlow("")
    val filePreviewSessionId: StateFlow<String> = _filePreviewSessionId.asStateFlow()

    /**
     * Stays empty until a session is assigned; the preview flow above also starts empty.
     */
    internal var sessionId: String = ""
    private var termId: String? = null

    private var cwd: String = ""
    /**
     * Both take the time at construction, so elapsed-time checks count from when the view model
     * was created.
     */
    private var lastProgressAt = now()
    private var lastFrameAt = now()
    private var watchdogJob: Job? = null
    private var keepaliveJob: Job? = null
    private var streamJob: Job? = null
    private var isWorkingTurn = false
    /**
     * A kotlinx Mutex is not reentrant, so a coroutine holding it that tries to lock it again
     * suspends forever.
     */
    internal val reconcileMutex = Mutex()

    private var reconcileMisses = 0

    private var pushHealthy = false
    private var watchOkWatchdogJob: Job? = null
    private val pushHealthTiming = CCPushHealthTiming.production
    private var liveUsageTokens = 0

    /** Official-TUI status labels. */
    private var officialTuiVerb: String? = null
    private var officialTuiElapsed = false
    private var officialTuiTokens: Int? = null
    private var officialTuiTip: String? = null

    // ── Media retrieval ─────────────────────────────────────────────────────

    internal val mediaRefreshJobs = mutableMapOf<Int, Job>()
    internal val pendingMediaRefreshes = mutableSetOf<Int>()
    internal var mediaRefreshGeneration: Long = 0L
    private val mediaRecoveryAttempts = mutableMapOf<Int, Pair<Int, Long>>()
    private var mediaRecoveryJob: Job? = null
    private val _openedToolImages = MutableStateFlow<Set<String>>(emptySet())
    val openedToolImages = _openedToolImages.asStateFlow()

    private val retriedFirstInjectIds = mutableSetOf<String>()

    /** This install's permanent media-restore decisions. */
    private val mediaRefusals = PhoneMediaRefusalLedger()

    internal val archiveDirty = CCArchiveDirtyRanges()
    private val refusals = CCRefusalBinding()

    private val _windowDetached = MutableStateFlow(false)
    val windowDetached = _windowDetached.asStateFlow()

    private var followingLatest = true
    private val _latestReanchors = MutableStateFlow(0)
    internal val latestReanchors = _latestReanchors.asStateFlow()

    private val outboxJobs = mutableMapOf<String, Job>()

    /**
     * Created on first read, which is the collector launched in the init block below.
     */
    private val reachability: StateFlow<Boolean> by lazy { reachabilityFlow() }

    /**
     * The first lambda reports whether any network retry work is waiting. The second runs the
     * retry.
     */
    private val networkRetryTicker = AgentSendRetryTicker(
        viewModelScope,
        { hasNetworkRetryWork() },
        { runNetworkRetry() },
    )

    /**
     * viewModelScope runs on Dispatchers.Main.immediate. When the view model is built on the main
     * thread, this collector can start before the properties declared below the block are
     * initialized.
     */
    init {
        // Follows network reachability for the life of the view model; the first emission is flagged.
        viewModelScope.launch {
            var firstEmission = true
            // A StateFlow delivers its current value at once on collect, so the first call always
            // carries firstEmission = true with the reachability at subscription time.
            reachability.collect { reachable ->
                onReachabilityChanged(reachable, firstEmission)
                // Cleared only after the handler returns, so just the initial value is flagged.
                firstEmission = false
            }
        }
    }

    private var todoDerivedFrom: Triple<Int, Int, CCTodoList>? = null

    private var sawSourceContent = false

    private var turnEndedExternally = false
    private var started = false

    private var prewarmTermId: String? = null
    private var prewarmConsumed = false
    private var prewarmJob: Job? = null

    private var pendingRealSessionId: String? = null

    private var lastSeq: Long = 0

    private var anchored = false
    private var askCheckJob: Job? = null
    private var askAccountId: String? = null
    private var verifyingAsk = false

    private var runnerPresumedDead = false

    private var degradedPollJob: Job? = null
    private var degradedDeadlineJob: Job? = null

    private var paperPresented = false

    private var paintedFromCache = false

    private val committedRows = CCCommittedRows()
    /**
     * -1 matches no real version or count until the value is assigned.
     */
    private var committedMemoGiveUp = -1
    private var todoDerivedDetached = -1

    // ── Core ────────────────────────────────────────────────────────────────

    fun ringConversation(key: String): RingConversation =
        RingConversation("claudecode", key, api.workDevices.context(engine)?.workDeviceId ?: "")
}
