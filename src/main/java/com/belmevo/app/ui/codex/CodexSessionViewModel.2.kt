package com.belmevo.app.ui.codex

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.accessory.QuanemexAccessoryManager
import com.belmevo.app.data.crypto.E2ECodec
import com.belmevo.app.data.crypto.E2EKeyStore
import com.belmevo.app.data.crypto.E2EPendingSendStore
import com.belmevo.app.data.local.AgentTranscriptCache
import com.belmevo.app.data.local.NewSessionConfigStore
import com.belmevo.app.data.media.PhoneMediaRefusalLedger
import com.belmevo.app.data.model.CCEntry
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.ui.cc.AgentDisplayMode
import com.belmevo.app.ui.cc.AgentDraftRestore
import com.belmevo.app.ui.cc.CCArchiveDirtyRanges
import com.belmevo.app.ui.chat.CodexOlderPageBudget
import com.belmevo.app.ui.chat.TranscriptCatchUpWindow
import com.belmevo.app.ui.chat.TranscriptHistoryReadPool
import com.belmevo.app.ui.chat.TranscriptHistoryTransferPolicy
import com.belmevo.app.ui.components.EngineModelStore
import com.belmevo.app.util.AgentSendRetryTicker
import com.belmevo.app.util.NetworkMonitor
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.util.SortedMap
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * Holds all state for one Codex session screen. The private mutable state is exposed as read-only
 * StateFlow and SharedFlow views. Property initializers and init blocks run top to bottom, so a
 * block may only touch properties declared above it unless it defers the access.
 */
class CodexSessionViewModel @Inject constructor(
    @ApplicationContext private val appContext: Context,
    private val api: QuanemexCloudAPI,
    private val e2eCodec: E2ECodec,
    private val e2eKeyStore: E2EKeyStore,
    private val e2ePendingSendStore: E2EPendingSendStore,
    private val agentDisplayMode: AgentDisplayMode,
    private val accessoryManager: QuanemexAccessoryManager,
    private val engineModels: EngineModelStore,
    private val newSessionConfig: NewSessionConfigStore,
    private val networkMonitor: NetworkMonitor,
) : ViewModel() {
    /**
     * With no replay, a value emitted while nothing collects is dropped. The single extra slot
     * lets tryEmit hold one value while a collector is still busy with the previous one.
     */
    private val _draftRestores = MutableSharedFlow<String>(extraBufferCapacity = 1)
    val draftRestores: SharedFlow<String> = _draftRestores.asSharedFlow()
    private val _restoreRequests = MutableSharedFlow<AgentDraftRestore>(extraBufferCapacity = 1)
    val restoreRequests: SharedFlow<AgentDraftRestore> = _restoreRequests.asSharedFlow()
    /**
     * Eight slots, so several delivered drafts can queue while the collector is busy before
     * tryEmit starts failing.
     */
    private val _deliveredDrafts = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val deliveredDrafts: SharedFlow<String> = _deliveredDrafts.asSharedFlow()

    /**
     * Its coroutines run in viewModelScope, so they are cancelled when the view model is cleared.
     */
    private val modelSettings = CodexSessionSettingsController(api, viewModelScope)

    /**
     * The error lambda writes _transientError, which is declared further down. It is only safe if
     * the controller never calls the lambda while it is being constructed.
     */
    private val threadGoal = CodexThreadGoalController(
        viewModelScope,
        api::backendKey,
        { id, sessionId, request, idempotencyKey ->
            api.codexGoal(id, sessionId, request, idempotencyKey)
        },
        CodexGoalPreferencesCache(appContext),
        { message -> _transientError.value = message },
    )

    private val engine = "codex"
    /**
     * Caps on protected draft media. The age cap works out to 7 × 24 × 60 × 60 × 1000 =
     * 604,800,000 ms.
     */
    private val maximumProtectedDraftRecords = 100
    // 50 MiB
    private val maximumProtectedDraftBytes = 50L * 1024 * 1024
    // 7 days
    private val maximumProtectedDraftAgeMs = 7L * 24 * 60 * 60 * 1000

    private val accessoryAdapter = CodexAccessoryAdapter(
        accessoryManager,
        ::setCanInterrupt,
        ::setEditableTranscript,
    )

    /**
     * Configures a shared cache with the application context, so no activity is retained. It runs
     * again each time a view model is built.
     */
    init { AgentTranscriptCache.configure(appContext) }

    private val entries = mutableListOf<CCEntry>()
    private var committedMemo = emptyList<CodexBlock>()
    private var committedMemoVersion = -1
    private val committedRows = CodexCommittedRows()
    /**
     * Compose state rather than a plain var, so composition reading it recomposes when it changes.
     */
    private var restoredCachedPaper by mutableStateOf(false)
    private val catchUpWindow = TranscriptCatchUpWindow()
    private val heldPaperFrames = CodexHistoryFrameBuffer()
    private val gapReadHold = CodexGapReadHold()
    private val transcriptWatch = CodexTranscriptWatchRecovery()
    private val streamRebuild = CodexStreamRebuildCoalescer(viewModelScope) { renderBlocks() }
    private val forwardStage = CodexForwardStage<CCEntry>()
    private val _sourceMissing = MutableStateFlow(false)
    val sourceMissing: StateFlow<Boolean> = _sourceMissing.asStateFlow()

    private val _hasOlder = MutableStateFlow(false)
    val hasOlder: StateFlow<Boolean> = _hasOlder.asStateFlow()
    private val _loadingOlder = MutableStateFlow(false)
    val loadingOlder: StateFlow<Boolean> = _loadingOlder.asStateFlow()
    private val _olderPageFailed = MutableStateFlow(false)
    val olderPageFailed: StateFlow<Boolean> = _olderPageFailed.asStateFlow()
    private val _shouldShowWorking = MutableStateFlow(false)
    val shouldShowWorking: StateFlow<Boolean> = _shouldShowWorking.asStateFlow()

    private val _observation = MutableStateFlow(CodexObservationLifecycle())
    val observation: StateFlow<CodexObservationLifecycle> = _observation.asStateFlow()

    private val objectStore = CodexObjectStore { it.id }
    /**
     * LinkedHashMap keeps iteration in insertion order.
     */
    private val liveSubagents = LinkedHashMap<String, CodexSubagentActivity>()
    private val taggedMessages = CodexTaggedMessages()

    private val mediaRefreshJobs = mutableMapOf<Int, Job>()
    private val pendingMediaRefreshes = mutableSetOf<Int>()
    private val mediaRecoveryAttempts = mutableMapOf<Int, Pair<Int, Long>>()
    /**
     * Snapshot taken once at construction; later changes to the store's generation are not
     * reflected in this value.
     */
    private val interruptStoreGeneration = CodexInterruptStore.generation
    /**
     * Lazy, so the cache is only built on first use.
     */
    private val interruptPreferences by lazy { CodexInterruptPreferencesCache(appContext) }
    private val deliveryMeta by lazy { CodexDeliveryMetadataCache(appContext) }
    private val observationRevision = MutableStateFlow(0L)

    private val _interruptPending = MutableStateFlow(false)
    val interruptPending: StateFlow<Boolean> = _interruptPending.asStateFlow()
    private val _turnWasInterrupted = MutableStateFlow(false)
    val turnWasInterrupted: StateFlow<Boolean> = _turnWasInterrupted.asStateFlow()

    /**
     * Sorted maps, so iterating them walks the Int keys in ascending order.
     */
    private val streamText: SortedMap<Int, StringBuilder> = sortedMapOf()
    private val streamThinking: SortedMap<Int, StringBuilder> = sortedMapOf()
    /**
     * Insertion order is preserved when iterating summaries.
     */
    private val liveReasoningSummaries = LinkedHashMap<String, CodexBlock>()

    private val pending = mutableListOf<PendingBubble>()

    private val settledCanonicalUserIndexes = mutableSetOf<Int>()

    private val _blocks = MutableStateFlow<List<CodexBlock>>(emptyList())
    val blocks: StateFlow<List<CodexBlock>> = _blocks.asStateFlow()

    private val _contextQuestion = MutableStateFlow<CodexBlock?>(null)
    val contextQuestion: StateFlow<CodexBlock?> = _contextQuestion.asStateFlow()

    private val _syncState = MutableStateFlow<CodexSyncState>(CodexSyncState.Syncing)
    val syncState: StateFlow<CodexSyncState> = _syncState.asStateFlow()

    private val _attaching = MutableStateFlow(true)
    val attaching: StateFlow<Boolean> = _attaching.asStateFlow()

    private val _paperRefreshState = MutableStateFlow<CodexManualRefreshState>(CodexManualRefreshState.Idle)
    val paperRefreshState: StateFlow<CodexManualRefreshState> = _paperRefreshState.asStateFlow()

    private var isPinnedToBottom = true

    private val _activity = MutableStateFlow<CodexActivityState?>(null)
    val activity: StateFlow<CodexActivityState?> = _activity.asStateFlow()
    private val _queue = MutableStateFlow<List<CodexQueuedMessage>>(emptyList())
    private val _canSteerLive = MutableStateFlow(false)
    val canSteerLive: StateFlow<Boolean> = _canSteerLive.asStateFlow()
    val queue: StateFlow<List<CodexQueuedMessage>> = _queue.asStateFlow()
    private val _fatalError = MutableStateFlow<String?>(null)
    val fatalError: StateFlow<String?> = _fatalError.asStateFlow()
    private val _transientError = MutableStateFlow<String?>(null)
    val transientError: StateFlow<String?> = _transientError.asStateFlow()
    private val _goalNoticeActive = MutableStateFlow(false)
    val goalNoticeActive: StateFlow<Boolean> = _goalNoticeActive.asStateFlow()

    /**
     * Must stay below the _transientError declaration, because initializers run in textual order.
     */
    init {
        // Runs for the lifetime of the view model.
        viewModelScope.launch {
            // A StateFlow replays its current value first. The initial null is skipped, so
            // currentSessionId and sessionId, which are declared below, are only read once a real
            // error arrives.
            _transientError.collect { error ->
                if (error != null) {
                    eventText("event.transient_error", error)
                    // Falls back to sessionId while currentSessionId is still blank.
                    accessoryAdapter.cancel(currentSessionId.value.ifBlank { sessionId })
                }
            }
        }
    }

    private val _accountAdmissionNotice = MutableStateFlow<Boolean?>(null)
    val accountAdmissionNotice: StateFlow<Boolean?> = _accountAdmissionNotice.asStateFlow()
    val _authExpired = MutableStateFlow(false)
    val authExpired: StateFlow<Boolean> = _authExpired.asStateFlow()
    private val _externalOpenNotice = MutableStateFlow<CCExternalOpenResult?>(null)
    val externalOpenNotice: StateFlow<CCExternalOpenResult?> = _externalOpenNotice.asStateFlow()

    private val _controls = MutableStateFlow(CodexControlState())
    val controls: StateFlow<CodexControlState> = _controls.asStateFlow()
    private val controlResponseIds = mutableMapOf<String, String>()

    private val _questionDrafts = MutableStateFlow<Map<String, String>>(emptyMap())
    val questionDrafts: StateFlow<Map<String, String>> = _questionDrafts.asStateFlow()
    private val _pendingTermPrompt = MutableStateFlow<CodexTermPrompt?>(null)
    val pendingTermPrompt: StateFlow<CodexTermPrompt?> = _pendingTermPrompt.asStateFlow()

    private val _activeAsk = MutableStateFlow<CodexActiveAskState?>(null)
    val activeAsk: StateFlow<CodexActiveAskState?> = _activeAsk.asStateFlow()

    private val _transcriptStatus = MutableStateFlow<String?>(null)
    private val transcriptStatus: StateFlow<String?> = _transcriptStatus.asStateFlow()

    private val _quotedText = MutableStateFlow<String?>(null)
    val quotedText: StateFlow<String?> = _quotedText.asStateFlow()

    private val _currentSessionId = MutableStateFlow("")
    val currentSessionId: StateFlow<String> = _currentSessionId.asStateFlow()
    private val _isWorking = MutableStateFlow(false)
    val isWorking: StateFlow<Boolean> = _isWorking.asStateFlow()
    private var sessionId: String = ""
    private var cwd: String = ""
    /**
     * Both clocks start at construction time, not at zero.
     */
    private var lastProgressAt: Long = now()
    private var lastFrameAt = now()
    private val createIntentIds = mutableMapOf<String, String>()
    private val draftProtectedMedia = mutableMapOf<String, ProtectedDraftMedia>()
    /**
     * The map beside it is a plain mutableMapOf and is not thread-safe on its own.
     */
    private val draftProtectedMediaMutex = Mutex()
    private val sendIntentIds = mutableMapOf<String, String>()
    private val mediaRefusals = PhoneMediaRefusalLedger()
    private val sendIntentRecoveryJobs = mutableMapOf<String, Job>()
    private val deliveryQueryGenerations = mutableMapOf<String, Long>()
    private val deliveryConfirmStartedAtMs = mutableMapOf<String, Long>()
    private val atomicCreatePrefs by lazy {
        AtomicCreateRegistry(SessionLifecycleRepositoryFactory.openPreferences(appContext))
    }

    /**
     * kotlinx Mutex is not reentrant. Locking it again from code already holding it suspends
     * forever.
     */
    private val reconcileMutex = Mutex()
    private val transcriptCatchUp = CodexTranscriptCatchUp(
        viewModelScope,
        { transcriptCatchUpUpdate() },
        { transcriptCatchUpPublish() },
        { reconcile() },
    )
    private val historyOpen = CodexHistoryOpenState()
    /**
     * The clock is passed as a lambda, so the ticker reads the current time on every check.
     */
    private val networkRetryTicker = AgentSendRetryTicker(
        viewModelScope,
        { retryConfirmedNetworkDeliveries() },
        { now() },
    )
    private val _upwardRetryTick = MutableStateFlow(0)
    val upwardRetryTick: StateFlow<Int> = _upwardRetryTick.asStateFlow()
    private var questionContextRevision by mutableStateOf(0)
    private val olderPageBudget = CodexOlderPageBudget()
    private val forwardHistoryTransfer = TranscriptHistoryTransferPolicy()
    private val olderReads = TranscriptHistoryReadPool<CCHistoryPage>(viewModelScope)

    val archiveDirty = CCArchiveDirtyRanges()
    private val _windowDetached = MutableStateFlow(false)
    val windowDetached: StateFlow<Boolean> = _windowDetached.asStateFlow()
    private val _latestReanchors = MutableStateFlow(0)
    val latestReanchors: StateFlow<Int> = _latestReanchors.asStateFlow()
    private val restoredCreateBubbleIds = mutableSetOf<String>()
    /**
     * Same non-reentrant rule as reconcileMutex.
     */
    private val deliveryMutex = Mutex()
    private val draftProtectedMediaDirectory by lazy {
        // Only builds the path under app-private internal storage. The directory is not created
        // here.
        File(appContext.filesDir, "codex_draft_media")
    }
}
