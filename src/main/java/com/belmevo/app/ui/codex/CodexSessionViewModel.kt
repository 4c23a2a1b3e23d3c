package com.belmevo.app.ui.codex

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.BuildConfig
import com.belmevo.app.accessory.QuanemexAccessoryManager
import com.belmevo.app.data.crypto.E2ECodec
import com.belmevo.app.data.crypto.E2EKeyStore
import com.belmevo.app.data.crypto.E2EPendingSendStore
import com.belmevo.app.data.local.NewSessionConfigStore
import com.belmevo.app.data.media.PhoneMediaRefusalLedger
import com.belmevo.app.data.model.CCAskRequest
import com.belmevo.app.data.model.CCEntry
import com.belmevo.app.data.model.CCFrame
import com.belmevo.app.data.model.CCTranscriptSlice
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
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex

class CodexSessionViewModel(
    internal val appContext: Context,
    internal val api: QuanemexCloudAPI,
    internal val e2eCodec: E2ECodec,
    internal val e2eKeyStore: E2EKeyStore,
    private val e2ePendingSendStore: E2EPendingSendStore,
    private val agentDisplayMode: AgentDisplayMode,
    private val accessoryManager: QuanemexAccessoryManager,
    private val engineModels: EngineModelStore,
    private val newSessionConfig: NewSessionConfigStore,
    internal val networkMonitor: NetworkMonitor,
) : ViewModel() {

    private companion object {
        /**
         * This is the same object as CodexAtomicCreateSlot.lock, so code synchronizing on either
         * reference excludes every other view model instance, not just this one.
         */
        val atomicCreatePreferencesLock: Any = CodexAtomicCreateSlot.lock
    }

    // Entries held aside from the attached window; `start` is the transcript
    // index of the first held entry.
    private class DetachedTail(
        var start: Int,
        val entries: MutableList<CCEntry>,
    ) {
        /**
         * Exclusive end. With start 10 and three entries, end is 13, the transcript index just
         * past the last held entry.
         */
        val end: Int get() = start + entries.size

        // Removes up to `count` leading entries and moves `start` forward by
        // the number actually removed.
        fun dropFirst(count: Int) {
            // Clamped so asking for more than is held empties the list instead of throwing. With
            // start 10, three entries and dropFirst(5), three are removed and start becomes 13, so
            // start and end stay consistent.
            val min = minOf(count, entries.size)
            // Clearing the subList view removes the range from the backing list in place.
            entries.subList(0, min).clear()
            start += min
        }
    }

    /**
     * With the extra buffer and DROP_OLDEST, emitting never suspends. A slow collector sees only
     * the newest four pending values. With no collector, values are not kept, because there is no
     * replay.
     */
    private val _draftRestores = MutableSharedFlow<String>(
        extraBufferCapacity = 4,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val draftRestores = _draftRestores.asSharedFlow()
    private val _restoreRequests = MutableSharedFlow<AgentDraftRestore>(
        extraBufferCapacity = 4,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val restoreRequests = _restoreRequests.asSharedFlow()
    /**
     * Capacity one means only the most recent delivered draft survives a slow collector.
     */
    private val _deliveredDrafts = MutableSharedFlow<String>(
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    internal val deliveredDrafts = _deliveredDrafts.asSharedFlow()
    val modelSettings = CodexSessionSettingsController(this)
    private val threadGoal = CodexThreadGoalController(this)

    internal val engine = "codex"

    private val accessoryAdapter = CodexAccessoryAdapter(accessoryManager)

    /**
     * A plain list that Compose does not observe. Callers that change it are expected to bump
     * entriesVersion, which only this class can write.
     */
    internal val entries = mutableListOf<CCEntry>()
    internal var entriesVersion = 0
        private set

    /**
     * Null means the entry count is not known yet, which differs from a count of zero.
     */
    internal var lastKnownEntryCount: Int? = null
    internal var total = 0
        private set

    private var committedMemo: List<CodexBlock> = emptyList()
    private var committedMemoVersion = 0
    private val committedRows = CodexCommittedRows()
    /**
     * Snapshot state, so composition reads of this value recompose when it changes.
     */
    private var restoredCachedPaper: List<CodexBlock>? by mutableStateOf(null)
    internal val catchUpWindow = TranscriptCatchUpWindow()
    internal var goalNoticeText: String? = null
    private val heldPaperFrames = CodexHistoryFrameBuffer()
    private val gapReadHold = CodexGapReadHold()

    /**
     * Bound to viewModelScope, so its work is cancelled when the view model is cleared.
     */
    private val transcriptWatch = CodexTranscriptWatchRecovery(viewModelScope)

    internal var committedStartIndex = 0
    /**
     * Shares viewModelScope, so pending rebuilds stop when the view model is cleared.
     */
    private val streamRebuild = CodexStreamRebuildCoalescer(viewModelScope)
    internal val forwardStage = CodexForwardStage<CCEntry>()
    private val olderPageBudget = CodexOlderPageBudget()
    private val forwardHistoryTransfer = TranscriptHistoryTransferPolicy()
    private val olderReads = TranscriptHistoryReadPool<CCTranscriptSlice>()
    internal val archiveDirty = CCArchiveDirtyRanges()
    internal val _sourceMissing = MutableStateFlow(false)
    val sourceMissing = _sourceMissing.asStateFlow()
    private val _hasOlder = MutableStateFlow(false)
    val hasOlder: StateFlow<Boolean> = _hasOlder
    private val _loadingOlder = MutableStateFlow(false)
    val loadingOlder: StateFlow<Boolean> = _loadingOlder
    private val _olderPageFailed = MutableStateFlow(false)
    val olderPageFailed: StateFlow<Boolean> = _olderPageFailed
    private val _shouldShowWorking = MutableStateFlow(false)
    val shouldShowWorking: StateFlow<Boolean> = _shouldShowWorking

    /**
     * Observation starts at epoch (1, 1) instead of zero.
     */
    internal val _observation = MutableStateFlow(
        CodexObservationLifecycle(CodexObservationEpoch(1L, 1L)),
    )
    val observation: StateFlow<CodexObservationLifecycle> = _observation.asStateFlow()
    /**
     * Archive files come from the application context, so they are not tied to any one screen.
     */
    private val objectStore = CodexObjectStore(CodexByteArchive(appContext))

    /**
     * Insertion order is kept, so iteration follows the order subagents were first seen.
     */
    private val liveSubagents = LinkedHashMap<String, CodexSubagentActivity>()

    private val taggedMessages = CodexTaggedMessages()

    internal val mediaRefreshJobs: MutableMap<Int, Job> = HashMap()
    internal val pendingMediaRefreshes: MutableSet<Int> = HashSet()
    private val mediaRecoveryAttempts = mutableMapOf<Int, Pair<Int, Long>>()
    private var mediaRecoveryJob: Job? = null
    internal var mediaRefreshGeneration = 0L

    // Generation fingerprint of the interrupt ledger, taken when the model is built.
    internal val interruptStoreGeneration: String = LedgerGenerationManifest.readOnlyFingerprint(
        preferences = appContext.getSharedPreferences(
            LedgerGenerationManifest.PREFERENCES,
            Context.MODE_PRIVATE,
        ),
        ledger = LedgerGenerationSource.CodexInterrupt,
        primaryData = appContext.getSharedPreferences(
            "quanemex_codex_interrupt_${if (BuildConfig.DEBUG) "debug" else "release"}",
            Context.MODE_PRIVATE,
        ),
    )

    /**
     * Same file name as the one fingerprinted above. The build-type suffix keeps debug and release
     * data apart, and lazy delays opening the file until first use.
     */
    private val interruptPreferences by lazy {
        appContext.getSharedPreferences(
            "quanemex_codex_interrupt_${if (BuildConfig.DEBUG) "debug" else "release"}",
            Context.MODE_PRIVATE,
        )
    }
    /**
     * The build-type suffix keeps debug and release delivery records in separate files.
     */
    private val deliveryMeta by lazy {
        appContext.getSharedPreferences(
            "quanemex_codex_delivery_${if (BuildConfig.DEBUG) "debug" else "release"}",
            Context.MODE_PRIVATE,
        )
    }

    internal val observationRevision = MutableStateFlow(0L)

    private val _interruptPending = MutableStateFlow(false)
    val interruptPending: StateFlow<Boolean> = _interruptPending
    private var interruptAccountId: String? = null
    private var interruptRecoveryJob: Job? = null
    private var interruptRecoveryRequestId: String? = null
    private var interruptRetryJob: Job? = null
    private val _turnWasInterrupted = MutableStateFlow(false)
    val turnWasInterrupted: StateFlow<Boolean> = _turnWasInterrupted
    private var turnEndedExternally = false

    // Streamed text and reasoning deltas, accumulated per block index.
    private val streamText = sortedMapOf<Int, StringBuilder>()
    /**
     * sortedMapOf is a TreeMap, so iteration runs in ascending block index whatever order deltas
     * arrive in.
     */
    private val streamThinking = sortedMapOf<Int, StringBuilder>()
    // Live reasoning summaries keyed by block id.
    private val liveReasoningSummaries = LinkedHashMap<String, CodexBlock>()

    /**
     * mutableStateListOf makes adds and removals visible to Compose.
     */
    private val pending: MutableList<PendingBubble> = mutableStateListOf()

    private val settledCanonicalUserIndexes = mutableSetOf<Int>()

    private val _blocks = MutableStateFlow<List<CodexBlock>>(emptyList())
    val blocks: StateFlow<List<CodexBlock>> = _blocks
    private val _contextQuestion = MutableStateFlow<CodexBlock?>(null)
    val contextQuestion: StateFlow<CodexBlock?> = _contextQuestion
    /**
     * Snapshot state. Bumping it forces readers in composition to recompose.
     */
    private var questionContextRevision by mutableStateOf(0)

    private val _syncState = MutableStateFlow(CodexSyncState.INITIAL)
    val syncState: StateFlow<CodexSyncState> = _syncState.asStateFlow()

    /**
     * Starts true, so the UI treats the session as attaching until told otherwise.
     */
    private val _attaching = MutableStateFlow(true)
    val attaching = _attaching.asStateFlow()

    private val _paperRefreshState = MutableStateFlow(CodexManualRefreshState.IDLE)
    val paperRefreshState: StateFlow<CodexManualRefreshState> = _paperRefreshState.asStateFlow()

    var isPinnedToBottom = true
        private set

    private val _activity = MutableStateFlow(CodexActivityState.IDLE)
    val activity: StateFlow<CodexActivityState> = _activity
    private var isWorkingTurn = false
    private var liveSyncFailures = 0
    private val _queue = MutableStateFlow<List<CodexQueuedMessage>>(emptyList())
    private val _canSteerLive = MutableStateFlow(false)
    val canSteerLive: StateFlow<Boolean> = _canSteerLive
    val queue = _queue.asStateFlow()
    private var queueActiveTurnId: String? = null

    /**
     * An empty string means no error is showing, so clearing sets it back to "".
     */
    private val _fatalError = MutableStateFlow("")
    val fatalError: StateFlow<String> = _fatalError
    private val _transientError = MutableStateFlow("")
    val transientError = _transientError.asStateFlow()
    internal val _goalNoticeActive = MutableStateFlow(false)
    val goalNoticeActive = _goalNoticeActive.asStateFlow()
    private val _accountAdmissionNotice = MutableStateFlow("")
    val accountAdmissionNotice = _accountAdmissionNotice.asStateFlow()
    private val _authExpired = MutableStateFlow(false)
    val authExpired = _authExpired.asStateFlow()
    private val _externalOpenNotice = MutableStateFlow("")
    val externalOpenNotice = _externalOpenNotice.asStateFlow()

    private val _controls = MutableStateFlow(CodexControlState())
    val controls: StateFlow<CodexControlState> = _controls
    private val controlResponseIds = mutableMapOf<String, String>()

    private val _questionDrafts = MutableStateFlow<Map<String, CodexQuestionDraft>>(emptyMap())
    val questionDrafts: StateFlow<Map<String, CodexQuestionDraft>> = _questionDrafts

    private val _pendingTermPrompt = MutableStateFlow<CCFrame.TermPrompt?>(null)
    val pendingTermPrompt: StateFlow<CCFrame.TermPrompt?> = _pendingTermPrompt
    private val _activeAsk = MutableStateFlow<CCAskRequest?>(null)
    val activeAsk: StateFlow<CCAskRequest?> = _activeAsk

    private val _transcriptStatus = MutableStateFlow("")
    val transcriptStatus: StateFlow<String> = _transcriptStatus.asStateFlow()

    private val _quotedText = MutableStateFlow("")
    val quotedText: StateFlow<String> = _quotedText

    private val _currentSessionId = MutableStateFlow("")
    val currentSessionId: StateFlow<String> = _currentSessionId
    private val _isWorking = MutableStateFlow(false)
    val isWorking = _isWorking.asStateFlow()
    internal var sessionId: String? = null
        private set
    internal var pendingRealSessionId: String? = null
    internal var sourceDeviceId: String? = null
    private var lastSeq: Long = 0L
    private var seq = 0
    internal var cwd: String? = null
    private var openIn: String? = null

    private var runnerPresumedDead = false

    private var observationAttached = false
    internal var attached = false
    private var started = false
    private var cleared = false
    private var lastProgressAt = 0L
    private var lastFrameAt = 0L

    private var heldCommittedPaper: List<CodexBlock>? = null

    /**
     * Starts anchored to the latest entries. Only this class can detach it.
     */
    var anchored = true
        private set
    private var reconcileFollowsLatest = true
    private var continuationRecoveryJob: Job? = null
    private var continuationRecoveryId: String? = null
    private var canonicalCursorConfirmed = false
    private var detachedTail: DetachedTail? = null
    private var replayingPaperFrames = false
    private var remoteGapHeld = false
    private var watermarkLive = false
    private var localOlderMissingAt: Int? = null

    internal var reconcileFullRequested = false
    private var streamJob: Job? = null
    private var watchdogJob: Job? = null
    private var keepaliveJob: Job? = null
    private var waitingSignalsJob: Job? = null
    private var historySignalsJob: Job? = null
    private var waitingResumeJob: Job? = null

    private var watchOksSeen = 0L

    private var windowJob: Job? = null
    private var latestWindowPrevious: CCTranscriptSlice? = null

    private val _windowDetached = MutableStateFlow(false)
    val windowDetached = _windowDetached.asStateFlow()
    private val _latestReanchors = MutableStateFlow(0)
    val latestReanchors: StateFlow<Int> = _latestReanchors.asStateFlow()

    internal val createIntentIds = mutableMapOf<String, String>()
    private val restoredCreateBubbleIds = mutableSetOf<String>()
    private var atomicCreateInFlight = false
    private var atomicCreateRecoveryJob: Job? = null

    // Media attached to a draft is tracked here and kept out of the transcript.
    private val draftProtectedMedia = mutableMapOf<String, DraftProtectedMedia>()
    /**
     * kotlinx Mutex is not reentrant. Locking it again from a coroutine that already holds it
     * suspends forever.
     */
    private val draftProtectedMediaMutex = Mutex()
    private val maximumProtectedDraftRecords = 0
    private val maximumProtectedDraftBytes = 0L
    private val maximumProtectedDraftAgeMs = 0L
    /**
     * Lazy, so the private directory is resolved only when draft media is first touched.
     */
    private val draftProtectedMediaDirectory by lazy {
        canonicalDraftDescendant(
            parent = draftOwnerPrivateDirectory(appContext),
            components = DraftMediaStorePolicy.PROTECTED_MEDIA_COMPONENTS,
        )
    }
    internal val sendIntentIds = mutableMapOf<String, String>()
    internal var draftAtomicIntentId: String? = null
    private var ownedDraftToken: String? = null

    internal var pendingDraftDeliveryContext: AgentDisplayMode.CodexDraftDeliveryContext? = null
    private var queueCanSteer = false
    private val mediaRefusals = PhoneMediaRefusalLedger(appContext)
    private val sendIntentRecoveryJobs =
        mutableMapOf<String, Job>()

    private val deliveryQueryGenerations = mutableMapOf<String, Long>()
    private var nextDeliveryQueryGeneration = 0L
    private val deliveryConfirmStartedAtMs = mutableMapOf<String, Long>()
    private val deliveryMutex = Mutex()

    /**
     * Lazy. The debug and release builds use different preference files.
     */
    private val atomicCreatePrefs by lazy {
        appContext.getSharedPreferences(
            if (BuildConfig.DEBUG) "quanemex_prefs_v2_debug" else "quanemex_prefs_v2",
            Context.MODE_PRIVATE,
        )
    }

    // Serializes reconcile passes so the window they read cannot change mid-flight.
    internal val reconcileMutex = Mutex()
    /**
     * Holds the in-flight reconcile read so a later caller can await it instead of starting
     * another.
     */
    internal var reconcileRead: Deferred<Boolean>? = null
    internal var reconcileRetry: Job? = null
    internal var reconcileRetryAttempt: Int = 0
    private val transcriptCatchUp = CodexTranscriptCatchUp()

    private var historyOpen: CodexHistoryOpenState? = null
    private var historyHoldLease = 0L
    internal var historyInterruptEpoch = 0L

    internal var historyReadFailing = false
    internal var historyKeyRecoveryPending = false
    private var historyMacConfirmedOffline = false
    private var historyManualRefreshFailed = false
    internal var taggedMetadataRefreshInFlight = false

    /**
     * Scoped to viewModelScope, so retry ticks stop when the view model is cleared.
     */
    private val networkRetryTicker =
        AgentSendRetryTicker(networkMonitor, viewModelScope)
    private val _upwardRetryTick = MutableStateFlow(0)
    val upwardRetryTick: StateFlow<Int> = _upwardRetryTick.asStateFlow()
}
