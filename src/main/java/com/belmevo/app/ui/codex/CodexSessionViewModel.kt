/*
 * Runs one agent conversation screen: it opens a session, paints any cached transcript, and keeps
 * a window of committed transcript entries in step with the server through a frame stream, watch
 * acknowledgements and reconcile reads that join one read in flight. Stream frames enter
 * applyFrame, which updates entries, streaming deltas, observation, controls and queue, and most
 * changes end in rebuild, which merges committed rows, pending bubbles, live deltas and queued
 * items into the published blocks. Outgoing text becomes a pending bubble that deliver, persisted
 * intent records and polling recovery drive until the transcript settles it. Control, question and
 * terminal prompts are answered through submitControl and mirrored to an accessory.
 */
package com.belmevo.app.ui.codex

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.BuildConfig
import com.belmevo.app.accessory.AccessoryAgentSource
import com.belmevo.app.accessory.AccessoryAgentState
import com.belmevo.app.accessory.QuanemexAccessoryManager
import com.belmevo.app.data.crypto.E2ECodec
import com.belmevo.app.data.crypto.E2EKeyStore
import com.belmevo.app.data.crypto.E2EPendingSendStore
import com.belmevo.app.data.local.AgentTranscriptCache
import com.belmevo.app.data.local.NewSessionConfigStore
import com.belmevo.app.data.media.PhoneMediaRefusalLedger
import com.belmevo.app.data.media.PhoneMediaSendFailure
import com.belmevo.app.data.model.CCAskRequest
import com.belmevo.app.data.model.CCEntry
import com.belmevo.app.data.model.CCFrame
import com.belmevo.app.data.model.CCMedia
import com.belmevo.app.data.model.CCOption
import com.belmevo.app.data.model.CCQuestion
import com.belmevo.app.data.model.CCTranscriptSlice
import com.belmevo.app.data.model.CodexQuestionReplyPatch
import com.belmevo.app.data.remote.CCBridgeOfflineException
import com.belmevo.app.data.remote.CodexSendReceiptDecision
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.ring.RingConversation
import com.belmevo.app.service.PushReadEvidence
import com.belmevo.app.ui.cc.AgentDisplayMode
import com.belmevo.app.ui.cc.AgentDraftRestore
import com.belmevo.app.ui.cc.AgentLiveSyncPolicy
import com.belmevo.app.ui.cc.AgentTranscriptAppendPolicy
import com.belmevo.app.ui.cc.AgentTranscriptWindowPolicy
import com.belmevo.app.ui.cc.CCArchiveDirtyRanges
import com.belmevo.app.ui.chat.CodexOlderPageBudget
import com.belmevo.app.ui.chat.TranscriptCatchUpWindow
import com.belmevo.app.ui.chat.TranscriptHistoryReadPool
import com.belmevo.app.ui.chat.TranscriptHistoryTransferPolicy
import com.belmevo.app.ui.chat.outgoingMessageTime
import com.belmevo.app.ui.components.EngineModelState
import com.belmevo.app.ui.components.EngineModelStore
import com.belmevo.app.util.AgentSendDeliveryTimeout
import com.belmevo.app.util.AgentSendRetryTicker
import com.belmevo.app.util.AgentSessionAdoptedEvents
import com.belmevo.app.util.DisplayImageCompress
import com.belmevo.app.util.L10n
import com.belmevo.app.util.NetworkMonitor
import com.belmevo.app.util.PhoneNetworkReachability
import com.belmevo.app.util.indicatesCodexRunnerExitNotice
import com.belmevo.app.util.indicatesUnresumableSession
import com.belmevo.app.util.isCanonicalSessionUuid
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import java.util.SortedMap
import java.util.UUID
import javax.inject.Inject
import kotlin.coroutines.coroutineContext
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Built by Hilt with the application context, the cloud API, the E2E codec and key stores, the
 * display-mode store, the accessory manager and the model, new-session and network stores. Several
 * field initializers below hand these objects, or lambdas that read later fields, to helper
 * controllers, so those helpers share this model's state and viewModelScope.
 */
@HiltViewModel
class CodexSessionViewModel @Inject constructor(
    @ApplicationContext internal val appContext: Context,
    internal val api: QuanemexCloudAPI,
    internal val e2eCodec: E2ECodec,
    internal val e2eKeyStore: E2EKeyStore,
    private val e2ePendingSendStore: E2EPendingSendStore,
    private val agentDisplayMode: AgentDisplayMode,
    private val accessoryManager: QuanemexAccessoryManager,
    internal val engineModels: EngineModelStore,
    internal val newSessionConfig: NewSessionConfigStore,
    internal val networkMonitor: NetworkMonitor,
) : ViewModel() {
    private companion object {
        /**
         * The same monitor as CodexAtomicCreateSlot.lock, so reads and edits of the atomic create
         * record made here hold the lock that slot uses.
         */
        val atomicCreatePreferencesLock: Any = CodexAtomicCreateSlot.lock
        /**
         * startWatchdog wakes every 15 s and restarts the stream once more than 45 s have passed
         * since the last frame, so a silent stream is caught between about 45 and 60 s after its
         * last frame.
         */
        private const val WATCHDOG_INTERVAL_MS = 15_000L
        private const val STALL_THRESHOLD_MS = 45_000L

        // Preference key prefix for protected draft media entries; the rest of the key is the storage id.
        private const val ATOMIC_CREATE_MEDIA_PREFIX = "media."
        /**
         * Both prefix names must keep one value: rememberDraftProtectedMedia writes keys with the
         * literal "media." prefix, while the loader, the pruner and clearDraftProtectedMedia read
         * them through these two constants.
         */
        private const val DRAFT_MEDIA_PREFIX = "media."
    }

    // Entries held aside from the attached window; `start` is the transcript
    // index of the first held entry.
    private class DetachedTail(
        var start: Int,
        val entries: MutableList<CCEntry>,
    ) {
        /**
         * Exclusive end of the held range; a tail starting at 300 with 40 entries ends at 340,
         * which is where the next appended entry would sit.
         */
        val end: Int get() = start + entries.size

        // Removes up to `count` leading entries and moves `start` forward by
        // the number actually removed.
        fun dropFirst(count: Int) {
            // Clamped so asking for more than is held empties the list instead of throwing; with
            // 10 entries at start 50, dropFirst(15) removes 10 and start becomes 60.
            val min = minOf(count, entries.size)
            entries.subList(0, min).clear()
            start += min
        }
    }

    /**
     * An outgoing message shown before the transcript confirms it. Its status fields are changed
     * in place, so a change reaches the screen only through a following rebuild.
     * canonicalEntryFloor is passed with the text and state to CodexPendingSettlement.match in
     * clearMatchedPending; send sets it to 0 for a session-creating send, and deliver fills it
     * with total when the cursor is confirmed.
     */
    private data class PendingBubble(
        val id: String,
        val text: String,
        var deliveryStatus: CodexDeliveryStatus = CodexDeliveryStatus.confirming,
        var deliveryCheckInProgress: Boolean = false,
        var canonicalEntryFloor: Int? = null,
        var failureDetail: String? = null,
        var failureReason: String? = null,
        val sentAt: Long = System.currentTimeMillis(),
    )

    /**
     * Result of scanning archived history for an earlier user entry: found with a null block means
     * the scan settled that none exists (a boundary at or below zero returns this), while found
     * false sends previousQuestionContext on to probe the server.
     */
    internal class ArchivedQuestion(val found: Boolean, val block: CodexBlock?)

    /**
     * In-memory copy of the one atomic create record kept under fixed keys in atomicCreatePrefs;
     * because the keys are fixed, at most one create attempt per account is stored at a time.
     */
    private data class AtomicCreateSnapshot(
        val intentId: String,
        val bubbleId: String,
        val cwd: String,
        val text: String,
        val createdAt: Long,
        val deliveryState: String?,
        val checkAgainAvailable: Boolean,
    )

    /**
     * Media whose upload came back encrypted while the session was still "new"; the upload bytes
     * are kept on disk so rebindDraftProtectedMedia can upload them again under another session
     * key and swap the marker in the text.
     */
    private data class DraftProtectedMedia(
        val bytes: ByteArray,
        val filename: String,
        val mimeType: String,
        val sessionId: String,
        val storageId: String,
        val createdAt: Long,
    )

    /**
     * Texts to hand back to the composer. tryEmit never suspends: with no collector the text is
     * dropped, and a slow collector loses the oldest once more than four are buffered.
     */
    private val _draftRestores = MutableSharedFlow<String>(
        extraBufferCapacity = 4,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val draftRestores = _draftRestores.asSharedFlow()
    /**
     * Restore requests that carry a completion result; applyMediaRefusal waits up to 3 s on that
     * result and discards the failed bubble only when the composer answers true.
     */
    private val _restoreRequests = MutableSharedFlow<AgentDraftRestore>(
        extraBufferCapacity = 4,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val restoreRequests = _restoreRequests.asSharedFlow()
    /**
     * Text of each bubble as it becomes delivered; the single buffer slot keeps only the newest
     * when the collector lags.
     */
    private val _deliveredDrafts = MutableSharedFlow<String>(
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    internal val deliveredDrafts = _deliveredDrafts.asSharedFlow()
    /**
     * Lives in viewModelScope, so its work ends with the model; start and each stream open call
     * open on it, and the stream loop marks it disconnected after every connection ends.
     */
    val modelSettings = CodexSessionSettingsController(api, viewModelScope)
    /**
     * Given the account lookup, the goal request call, a preferences cache and an error sink; the
     * lambda writes _transientError at call time, after that field exists. The sessionId setter
     * calls open on it at every session change.
     */
    internal val threadGoal = CodexThreadGoalController(
        viewModelScope,
        api::currentUserIdForStorage,
        { id, sessionId, request, idempotencyKey ->
            api.codexGoal(id, sessionId, request, idempotencyKey)
        },
        CodexGoalPreferencesCache(appContext),
        { message -> _transientError.value = message },
    )
    /**
     * Engine tag passed to every API call, cache key, watch lease and key-store call made by this
     * model.
     */
    internal val engine = "codex"
    /**
     * Shows prompts on the accessory; its two callbacks route accessory answers into
     * answerTermPromptFromAccessory and answerControlFromAccessory, which check that the prompt is
     * still current before sending.
     */
    private val accessoryAdapter = CodexAccessoryAdapter(
        accessoryManager,
        ::answerTermPromptFromAccessory,
        ::answerControlFromAccessory,
    )
    /**
     * The attached window of committed transcript entries in transcript order: entries[i] sits at
     * transcript index committedStartIndex + i. Every structural change must bump entriesVersion,
     * because committedBlocks returns its memo while the version is unchanged.
     */
    internal val entries = mutableListOf<CCEntry>()
    internal var entriesVersion = 0
    /**
     * Highest entry count the server has reported through appends, watch acknowledgements or
     * refresh probes; null after a reset until a new report arrives. It only grows while set.
     */
    internal var lastKnownEntryCount: Int? = null
    /**
     * Server total from the last accepted read or append; private set keeps every write inside
     * this class.
     */
    internal var total = 0
        private set
    /**
     * Memo of committedBlocks, reused while committedMemoVersion equals entriesVersion.
     */
    private var committedMemo: List<CodexBlock> = emptyList()
    private var committedMemoVersion = 0
    private val committedRows = CodexCommittedRows()
    /**
     * Set once a cached transcript has been painted; reconcileLocked then reads the forward gap as
     * an interactive transfer when the view is not pinned live.
     */
    private var restoredCachedPaper by mutableStateOf(false)
    /**
     * Target total for forward catch-up reads; reconcileLocked asks it for the request size and
     * reads from the committed end while it has a target. It is reset whenever the window is
     * replaced or held.
     */
    internal val catchUpWindow = TranscriptCatchUpWindow()
    internal var goalNoticeText: String? = null
    /**
     * Remote transcript frames received while history publication is held;
     * finishHistoryPublication drains them through applyFrame.
     */
    private val heldPaperFrames = CodexHistoryFrameBuffer()
    private val gapReadHold = CodexGapReadHold()
    private val transcriptWatch = CodexTranscriptWatchRecovery()
    /**
     * Transcript index of entries[0]; it moves back when older pages are prepended and forward
     * when the head is unloaded or a newer window replaces the old one.
     */
    internal var committedStartIndex = 0
    /**
     * Collects rebuild requests from streaming deltas and runs rebuild in viewModelScope; rebuild
     * calls published() on it every time it runs.
     */
    private val streamRebuild = CodexStreamRebuildCoalescer(viewModelScope) { rebuild() }
    /**
     * Holds forward pages read past the committed end; reconcileLocked appends its content only
     * once isComplete is true, and clears it whenever the window is replaced or rewritten.
     */
    internal val forwardStage = CodexForwardStage<CCEntry>()
    private val olderPageBudget = CodexOlderPageBudget()
    private val forwardHistoryTransfer = TranscriptHistoryTransferPolicy()
    /**
     * Read pool for older pages, keyed by history scope and boundary in readEarlierSlice.
     */
    private val olderReads = TranscriptHistoryReadPool<CCTranscriptSlice>(viewModelScope)
    /**
     * Transcript ranges changed since the last cache save; persistCache passes them with the held
     * runs to the cache, and flushArchive saves only when some are marked.
     */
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
    internal val _observation = MutableStateFlow(CodexObservationLifecycle())
    val observation: StateFlow<CodexObservationLifecycle> = _observation.asStateFlow()
    /**
     * Builds the observer tree from snapshot and delta events; its clock reads wall-clock
     * milliseconds.
     */
    private val objectStore = CodexObjectStore(object : CodexClock {
        override fun now(): Long = System.currentTimeMillis()
    })
    /**
     * Subagent activity of this session keyed by id in insertion order; rebuild passes the values
     * to taggedMessages.merge unless a detached tail is showing.
     */
    private val liveSubagents = LinkedHashMap<String, CodexSubagentActivity>()
    private val taggedMessages = CodexTaggedMessages()
    /**
     * Running media refresh jobs by transcript index; refreshMediaEntry refuses new ones at 64
     * running, and recoverLoadedMedia stops queuing once 4 are running.
     */
    internal val mediaRefreshJobs: MutableMap<Int, Job> = HashMap()
    /**
     * Indexes whose refresh was asked again while their job was running, recorded by
     * refreshMediaEntry when replayIfInFlight is set.
     */
    internal val pendingMediaRefreshes: MutableSet<Int> = HashSet()
    /**
     * Per transcript index: automatic recovery attempts so far and when the last one started, fed
     * to CodexMediaRecoveryPolicy.mayRetry.
     */
    private val mediaRecoveryAttempts = mutableMapOf<Int, Pair<Int, Long>>()
    private var mediaRecoveryJob: Job? = null
    /**
     * Bumped by cancelMediaRefreshes; isCurrent and the delayed recovery job compare it so work
     * started before the bump stops writing.
     */
    internal var mediaRefreshGeneration = 0L
    // Generation fingerprint of the interrupt ledger, taken when the model is built.
    internal val interruptStoreGeneration: String = CodexInterruptStore.generation
    /**
     * Opened lazily on first interrupt, continuation or question-draft access, through
     * CodexInterruptStore.
     */
    private val interruptPreferences: SharedPreferences by lazy { CodexInterruptStore.preferences(appContext) }
    /**
     * Per-account, per-bubble delivery metadata (waiting start, dispatch time, failure reason,
     * hand-off flag), opened on first use.
     */
    private val deliveryMeta: CodexDeliveryMetaStore by lazy {
        CodexDeliveryMetaStore.of(appContext.getSharedPreferences(CodexDeliveryMetaStore.PREFERENCES, Context.MODE_PRIVATE))
    }
    /**
     * Bumped when an observation frame changes the lifecycle, or arrives equal to it, or an
     * execution observation is folded in; interruptTurn waits for it to pass the value read before
     * a refresh.
     */
    internal val observationRevision = MutableStateFlow(0L)
    private val _interruptPending = MutableStateFlow(false)
    val interruptPending: StateFlow<Boolean> = _interruptPending
    /**
     * Account captured in start; interrupt keys, question drafts and publishObservation are used
     * only while the signed-in account still equals it.
     */
    private var interruptAccountId: String? = null
    private var interruptRecoveryJob: Job? = null
    private var interruptRecoveryRequestId: String? = null
    private var interruptRetryJob: Job? = null
    private val _turnWasInterrupted = MutableStateFlow(false)
    val turnWasInterrupted: StateFlow<Boolean> = _turnWasInterrupted
    /**
     * Set when a terminal turn or a terminal observation status ends the turn; it keeps the
     * working row and the WORKING accessory state off even while isWorkingTurn is still true.
     */
    private var turnEndedExternally = false
    // Streamed text and reasoning deltas, accumulated per block index.
    private val streamText = sortedMapOf<Int, StringBuilder>()
    private val streamThinking = sortedMapOf<Int, StringBuilder>()
    // Live reasoning summaries keyed by block id.
    private val liveReasoningSummaries = LinkedHashMap<String, CodexBlock>()
    /**
     * Outgoing bubbles in send order. It is a Compose state list, but bubble fields change in
     * place, so each change is followed by rebuild to publish it.
     */
    private val pending: MutableList<PendingBubble> = mutableStateListOf()
    /**
     * Transcript indexes of user entries already used to settle a bubble, passed to
     * CodexPendingSettlement.match; cleared when history is rewritten or reset.
     */
    private val settledCanonicalUserIndexes = mutableSetOf<Int>()
    private val _blocks = MutableStateFlow<List<CodexBlock>>(emptyList())
    val blocks: StateFlow<List<CodexBlock>> = _blocks
    private val _contextQuestion = MutableStateFlow<CodexBlock?>(null)
    val contextQuestion: StateFlow<CodexBlock?> = _contextQuestion
    internal var questionContextRevision by mutableStateOf(0)
    private val _syncState = MutableStateFlow(CodexSyncState.Syncing)
    val syncState: StateFlow<CodexSyncState> = _syncState.asStateFlow()
    private val _attaching = MutableStateFlow(true)
    val attaching = _attaching.asStateFlow()
    private val _paperRefreshState = MutableStateFlow<CodexManualRefreshState>(CodexManualRefreshState.Idle)
    val paperRefreshState: StateFlow<CodexManualRefreshState> = _paperRefreshState.asStateFlow()
    /**
     * Whether the list sits at the bottom; reconcile follows the latest window only while pinned,
     * and the tail may be unloaded only while not pinned.
     */
    var isPinnedToBottom = true
        private set
    private val _activity = MutableStateFlow<CodexActivityState?>(null)
    val activity: StateFlow<CodexActivityState?> = _activity
    /**
     * Working flag built from frames and delivery states; it decides _isWorking only while there
     * is no observation snapshot.
     */
    private var isWorkingTurn = false
    /**
     * Consecutive failed or empty stream connections, counted by AgentLiveSyncPolicy; reset by any
     * live frame or a manual retry.
     */
    private var liveSyncFailures = 0
    private val _queue = MutableStateFlow<List<CodexQueuedMessage>>(emptyList())
    private val _canSteerLive = MutableStateFlow(false)
    val canSteerLive: StateFlow<Boolean> = _canSteerLive
    val queue = _queue.asStateFlow()
    private var queueActiveTurnId: String? = null
    private val _fatalError = MutableStateFlow<String?>(null)
    val fatalError: StateFlow<String?> = _fatalError
    private val _transientError = MutableStateFlow<String?>(null)
    val transientError = _transientError.asStateFlow()
    internal val _goalNoticeActive = MutableStateFlow(false)
    val goalNoticeActive = _goalNoticeActive.asStateFlow()
    private val _accountAdmissionNotice = MutableStateFlow<String?>(null)
    val accountAdmissionNotice = _accountAdmissionNotice.asStateFlow()
    private val _authExpired = MutableStateFlow(false)
    val authExpired = _authExpired.asStateFlow()
    private val _externalOpenNotice = MutableStateFlow<String?>(null)
    val externalOpenNotice = _externalOpenNotice.asStateFlow()
    private val _controls = MutableStateFlow(CodexControlState())
    val controls: StateFlow<CodexControlState> = _controls
    /**
     * Idempotency key per control request, reused for every resend of the same answer until
     * renewQuestionResponse replaces it after a rejection.
     */
    private val controlResponseIds = mutableMapOf<String, String>()
    private val _questionDrafts = MutableStateFlow<Map<String, CodexQuestionDraft>>(emptyMap())
    val questionDrafts: StateFlow<Map<String, CodexQuestionDraft>> = _questionDrafts
    private val _pendingTermPrompt = MutableStateFlow<CCFrame.TermPrompt?>(null)
    val pendingTermPrompt: StateFlow<CCFrame.TermPrompt?> = _pendingTermPrompt
    private val _activeAsk = MutableStateFlow<CCAskRequest?>(null)
    val activeAsk: StateFlow<CCAskRequest?> = _activeAsk
    private val _transcriptStatus = MutableStateFlow<String?>(null)
    val transcriptStatus: StateFlow<String?> = _transcriptStatus.asStateFlow()
    private val _quotedText = MutableStateFlow<String?>(null)
    val quotedText: StateFlow<String?> = _quotedText
    private val _currentSessionId = MutableStateFlow("")
    val currentSessionId: StateFlow<String> = _currentSessionId
    private val _isWorking = MutableStateFlow(false)
    val isWorking = _isWorking.asStateFlow()
    /**
     * "new" marks a page whose session does not exist on the server yet. The setter also publishes
     * the id and reopens threadGoal, so every switch of session must go through it.
     */
    internal var sessionId: String = ""
        private set(value) {
            field = value
            _currentSessionId.value = value
            threadGoal.open(value)
        }
    /**
     * Real id announced by a system init frame while the page is still "new";
     * adoptAfterFailedNewSend adopts it when a first send fails after the server already created
     * the thread.
     */
    internal var pendingRealSessionId: String? = null
    internal var sourceDeviceId: String? = null
    /**
     * Last stream sequence seen; startSync resumes from it, passing -1 while none has been seen.
     * It is reset whenever the session changes.
     */
    private var lastSeq: Long = 0L
    private var seq = 0
    internal var cwd: String = ""
    private var openIn: String? = null
    private var runnerPresumedDead = false
    /**
     * False after detach; media refreshes, interrupt recovery, continuation recovery and isCurrent
     * checks all stop while it is false.
     */
    private var observationAttached = false
    internal var attached = false
    private var started = false
    private var cleared = false
    private var lastProgressAt = 0L
    private var lastFrameAt = 0L
    /**
     * Frozen copy of the committed rows shown while history is being replaced; while set, rebuild
     * paints it instead of the live rows and remote paper frames are buffered.
     */
    private var heldCommittedPaper: List<CodexBlock>? = null
    /**
     * False after a transcript reset or for a new session; reconcileLocked then does a full tail
     * read, and the window editing methods refuse to run.
     */
    var anchored = true
        private set
    /**
     * Whether the reconcile in flight started while pinned; a re-pin during an unpinned read with
     * held paper restarts the read.
     */
    private var reconcileFollowsLatest = true
    private var continuationRecoveryJob: Job? = null
    private var continuationRecoveryId: String? = null
    /**
     * True when the committed end equalled the server total at the last read or append; deliver
     * then records total as the bubble's entry floor.
     */
    private var canonicalCursorConfirmed = false
    /**
     * Newest entries kept aside while older history is shown; committedEnd, committedEntry and
     * appendCommitted use it instead of the attached window while it exists.
     */
    private var detachedTail: DetachedTail? = null
    private var replayingPaperFrames = false
    private var remoteGapHeld = false
    /**
     * Set by each fresh server count and cleared on backgrounding and by
     * reconcileWatermarkIfNeeded, so one count triggers at most one watermark fetch.
     */
    private var watermarkLive = false
    /**
     * Start index at which the local cache had no older page; canAttachOlderLocal refuses that
     * boundary until the window moves.
     */
    private var localOlderMissingAt: Int? = null
    /**
     * Set when a full reconcile is asked for while a read is already in flight, so that read can
     * pick it up.
     */
    internal var reconcileFullRequested = false
    private var streamJob: Job? = null
    private var watchdogJob: Job? = null
    private var keepaliveJob: Job? = null
    private var waitingSignalsJob: Job? = null
    private var historySignalsJob: Job? = null
    private var waitingResumeJob: Job? = null
    /**
     * Count of watch acknowledgements; the keepalive compares it before and after renewing the
     * watch.
     */
    private var watchOksSeen = 0L
    private var windowJob: Job? = null
    /**
     * Backup of the window replaced when a pinned reconcile jumps to a newer latest slice;
     * restored if the list is unpinned before the new window is confirmed published.
     */
    private var latestWindowPrevious: CCTranscriptSlice? = null
    private val _windowDetached = MutableStateFlow(false)
    val windowDetached = _windowDetached.asStateFlow()
    private val _latestReanchors = MutableStateFlow(0)
    val latestReanchors: StateFlow<Int> = _latestReanchors.asStateFlow()
    /**
     * Create intent id per bubble for first sends of a new session, next to the send intent map
     * used for existing sessions.
     */
    internal val createIntentIds = mutableMapOf<String, String>()
    /**
     * Bubbles restored from a stored create attempt; their intent polls may prove the create
     * unsent and settle it through settleArchivedCreate.
     */
    private val restoredCreateBubbleIds = mutableSetOf<String>()
    /**
     * True while a create-and-send attempt may still be open; send refuses a second
     * session-creating message while it is set.
     */
    private var atomicCreateInFlight = false
    private var atomicCreateRecoveryJob: Job? = null
    // Media attached to a draft is tracked here and kept out of the transcript.
    private val draftProtectedMedia = mutableMapOf<String, DraftProtectedMedia>()
    private val draftProtectedMediaMutex = Mutex()
    /**
     * Limits for stored draft media: 100 records, 50 MiB in total (52,428,800 bytes), and an age
     * of seven days (604,800,000 ms); the same age also stops polling of a stored send in
     * startSendIntentRecovery.
     */
    private val maximumProtectedDraftRecords = 100
    private val maximumProtectedDraftBytes = 50L * 1024 * 1024
    private val maximumProtectedDraftAgeMs = 7L * 24 * 60 * 60 * 1000
    /**
     * Lazy, so the private directory is resolved only when draft media is first touched.
     */
    // One private directory per signed-in user, named by a truncated SHA-256 of the user id.
    private val draftProtectedMediaDirectory: File by lazy {
        val owner = api.currentUserIdForStorage() ?: "signed_out"
        // Hashing keeps the account id out of the path; 16 digest bytes give a 32-character hex
        // directory name, and signed-out use shares one directory.
        val partition = MessageDigest.getInstance("SHA-256")
            .digest(owner.toByteArray(Charsets.UTF_8))
            .take(16)
            .joinToString("") { "%02x".format(it) }
        File(
            appContext.noBackupFilesDir,
            "codex-draft-protected-media/$partition",
        ).also { directory ->
            check(directory.mkdirs() || directory.isDirectory)
            // Clearing read and write for everyone, then granting them to the owner only, leaves
            // the directory owner-only; each check throws when a permission call or mkdirs fails.
            check(directory.setReadable(false, false))
            check(directory.setReadable(true, true))
            check(directory.setWritable(false, false))
            check(directory.setWritable(true, true))
        }
    }
    /**
     * Idempotency intent per bubble for sends to an existing session; kept across resends of one
     * attempt and removed once its outcome is known.
     */
    internal val sendIntentIds = mutableMapOf<String, String>()
    /**
     * Intent chosen at the first attachment upload of a new draft, so uploads encrypt under
     * "new:<intent>"; enterWaitingForConnection takes it over as the bubble's create intent and
     * clears it.
     */
    internal var draftAtomicIntentId: String? = null
    /**
     * Draft token this page owns; observeDraftAdoption matches adoption records by it, and deliver
     * fails with draft_not_current when it is missing.
     */
    private var ownedDraftToken: String? = null
    /**
     * Delivery context open while this page delivers a draft; while set, adoption of the created
     * session happens in place instead of through observeDraftAdoption.
     */
    internal var pendingDraftDeliveryContext: AgentDisplayMode.CodexDraftDeliveryContext? = null
    private var queueCanSteer = false
    private val mediaRefusals = PhoneMediaRefusalLedger()
    private val sendIntentRecoveryJobs =
        mutableMapOf<String, Job>()
    /**
     * Latest query generation per bubble; a poll or check that finds another value has been
     * superseded and stops writing.
     */
    private val deliveryQueryGenerations = mutableMapOf<String, Long>()
    private var nextDeliveryQueryGeneration = 0L
    /**
     * Cache of when confirmation started for each bubble, filled by confirmStartedAtMs from
     * memory, stored metadata or records.
     */
    private val deliveryConfirmStartedAtMs = mutableMapOf<String, Long>()
    /**
     * Runs deliver calls one at a time, so a reset for a new session never interleaves with
     * another send.
     */
    private val deliveryMutex = Mutex()
    /**
     * Per-account store holding the atomic create record and the draft media records, opened on
     * first use.
     */
    private val atomicCreatePrefs: SharedPreferences by lazy {
        CodexAtomicCreateSlot.preferences(appContext, api.currentUserIdForStorage() ?: "signed_out")
    }
    // Serializes reconcile passes so the window they read cannot change mid-flight.
    internal val reconcileMutex = Mutex()
    /**
     * The reconcile read in flight; reconcile callers await it instead of starting another read.
     */
    internal var reconcileRead: Deferred<Boolean>? = null
    internal var reconcileRetry: Job? = null
    internal var reconcileRetryAttempt: Int = 0
    /**
     * Catch-up requester given accessors for the read in flight and for a pending retry, and
     * reconcile as its action.
     */
    internal val transcriptCatchUp = CodexTranscriptCatchUp(
        viewModelScope,
        { reconcileRead },
        { reconcileRetry != null },
        { reconcile() },
    )
    private var historyOpen = CodexHistoryOpenState()
    /**
     * Lease counter: each beginHistoryPublication returns the next number and
     * CodexHistoryHoldPolicy.release compares a caller's lease with it. resetForNewSession bumps
     * it so leases taken earlier no longer match.
     */
    private var historyHoldLease = 0L
    /**
     * Bumped by onBackground; launchHistoryFetch drops interruptible fetches launched before the
     * bump.
     */
    internal var historyInterruptEpoch = 0L
    internal var historyReadFailing = false
    internal var historyKeyRecoveryPending = false
    private var historyMacConfirmedOffline = false
    private var historyManualRefreshFailed = false
    internal var taggedMetadataRefreshInFlight = false
    /**
     * Ticks while any bubble waits for a connection and calls resumeWaitingSends on each tick;
     * rebuild kicks it whenever such a bubble exists.
     */
    private val networkRetryTicker = AgentSendRetryTicker(
        viewModelScope,
        { pending.any { it.deliveryStatus.isWaitingForConnection } },
    ) { resumeWaitingSends() }
    private val _upwardRetryTick = MutableStateFlow(0)
    val upwardRetryTick: StateFlow<Int> = _upwardRetryTick.asStateFlow()
    /**
     * Read on each access, so delivery code sees the reachability value at the moment it checks.
     */
    internal val phoneOnline: Boolean
        get() = PhoneNetworkReachability.online(appContext).value
    /** Every status copy the history open state may publish. */
    private val historyOpenCopies: Set<String>
        get() = setOf(
            L10n.codexTranscriptNotResponding,
            L10n.codexTranscriptMacOffline,
            L10n.codexTranscriptPhoneOffline,
            L10n.codexTranscriptUnreadable,
            L10n.codexTranscriptEmpty,
            L10n.codexTranscriptSourceMissing
        )
    val historyStartIndex: Int
        get() = committedStartIndex
    /**
     * End of the committed range, counting the detached tail when there is one.
     */
    internal val committedEnd: Int
        get() = getCommittedEnd()
    private val confirmedEnd: Int
        get() = committedEnd
    /**
     * Older local entries may be attached only while anchored, not at index 0, not at a boundary
     * already known to miss, and with no window job or older page load running.
     */
    val canAttachOlderLocal: Boolean
        get() = anchored &&
            committedStartIndex > 0 &&
            localOlderMissingAt != committedStartIndex &&
            windowJob == null &&
            !_loadingOlder.value
    /**
     * The newest committed run: the detached tail while one exists, otherwise the attached window.
     */
    private val newestCommitted: List<CCEntry>
        get() = detachedTail?.entries ?: entries

    /**
     * Configures the transcript cache with the application context before any session code uses
     * it.
     */
    init { AgentTranscriptCache.configure(appContext) }

    /**
     * First non-null of the new-session setting, the configured tier and the current tier.
     */
    fun codexDraftServiceTier(): String? {
        val state: EngineModelState = engineModels.state("codex").value
        return newSessionConfig.codexServiceTier() ?: state.configServiceTier ?: state.currentServiceTier
    }

    /**
     * With a detached tail the end is the tail's end; otherwise start plus window size, so start
     * 100 with 50 entries gives 150.
     */
    private fun getCommittedEnd(): Int {
        return detachedTail?.end ?: (committedStartIndex + entries.size)
    }

    /**
     * Without a Job in the context nothing is held; otherwise the hold is keyed by the current
     * coroutine's Job and given beginHistoryPublication to take a lease.
     */
    private suspend fun holdForGapRead() {
        val job = coroutineContext[Job] ?: return
        gapReadHold.take(job, ::beginHistoryPublication)
    }

    /**
     * Releases the hold taken by this coroutine's Job; when a lease comes back, the publication is
     * released as failed or not.
     */
    internal suspend fun releaseGapRead(failed: Boolean) {
        val job = coroutineContext[Job] ?: return
        val lease = gapReadHold.release(job)
        if (lease != null) {
            releaseHistoryPublication(lease, failed)
        }
    }

    /**
     * The first lease freezes the current committed rows so the screen keeps them while history is
     * replaced; later leases only raise the counter. Each call returns a new number, e.g. 7 then
     * 8.
     */
    internal fun beginHistoryPublication(): Long {
        if (heldCommittedPaper == null) {
            heldCommittedPaper = committedBlocks().toList()
            catchUpWindow.reset()
        }
        historyHoldLease += 1
        return historyHoldLease
    }

    /**
     * The forward stage's end and target count only when the stage starts at the committed end;
     * otherwise null is passed. The remote size is the largest of last known count, total and
     * buffered frame totals.
     */
    private fun confirmedForwardGap(): Boolean {
        return CodexTranscriptSyncPolicy.confirmedForwardGap(
            _sourceMissing.value,
            getCommittedEnd(),
            maxOf(lastKnownEntryCount ?: 0, total, heldPaperFrames.maxTranscriptTotal() ?: 0),
            forwardStage.endIndex.takeIf { forwardStage.fromIndex == getCommittedEnd() },
            forwardStage.target.takeIf { forwardStage.fromIndex == getCommittedEnd() }
        )
    }

    /**
     * A failure counts as a confirmed forward gap only when the read failed and the sync policy
     * sees the committed end behind the remote size.
     */
    private fun releaseHistoryPublication(lease: Long, failed: Boolean) {
        val confirmedForwardGap = failed && confirmedForwardGap()
        when (
            CodexHistoryHoldPolicy.release(
                lease,
                historyHoldLease,
                heldCommittedPaper != null,
                failed,
                confirmedForwardGap
            )
        ) {
            CodexHistoryHoldPolicy.Release.None -> Unit
            // The frozen rows are dropped so live rows show again, while remoteGapHeld keeps
            // buffering remote paper frames until a later publication replays them.
            CodexHistoryHoldPolicy.Release.KeepRemoteGap -> {
                remoteGapHeld = true
                heldCommittedPaper = null
                catchUpWindow.reset()
                rebuild()
            }
            CodexHistoryHoldPolicy.Release.Publish -> finishHistoryPublication()
        }
    }

    /**
     * Lets the sync policy decide from notFound and the local counts whether a not-found slice
     * means the transcript is gone.
     */
    private fun notFoundIsMissing(slice: CCTranscriptSlice): Boolean {
        return CodexTranscriptSyncPolicy.notFoundIsMissing(
            slice.notFound,
            entries.size,
            total,
            lastKnownEntryCount,
            committedStartIndex
        )
    }

    /**
     * Also unconfirms the cursor, since there is no server transcript left to match against.
     */
    internal fun markSourceMissing() {
        _sourceMissing.value = true
        canonicalCursorConfirmed = false
        historyOpen = CodexHistoryOpenPolicy.recordSourceMissing(historyOpen)
        publishHistoryOpenStatus()
        refreshOlderPageStatus()
    }

    /**
     * The status text is cleared only when it is the source-missing copy, so other statuses
     * survive.
     */
    private fun clearSourceMissing() {
        if (!_sourceMissing.value) return
        _sourceMissing.value = false
        historyOpen = historyOpen.copy(sourceMissing = false)
        if (_transcriptStatus.value == L10n.codexTranscriptSourceMissing) {
            _transcriptStatus.value = null
        }
        refreshOlderPageStatus()
    }

    /**
     * replayingPaperFrames makes applyFrame apply buffered frames rather than buffer them again
     * and makes rebuild return early during replay; the finally clears it even if a frame throws,
     * and one rebuild at the end publishes the whole replay.
     */
    internal fun finishHistoryPublication() {
        remoteGapHeld = false
        replayingPaperFrames = true
        try {
            heldPaperFrames.drain(::applyFrame)
        } finally {
            replayingPaperFrames = false
        }
        heldCommittedPaper = null
        catchUpWindow.reset()
        rebuild()
    }

    /**
     * Key of account, source device and session joined by colons, e.g. "u1::abc" when no source
     * device is known; null until start records an account.
     */
    private fun interruptStorageKey(): String? {
        val accountId = interruptAccountId ?: return null
        return "$accountId:${sourceDeviceId ?: ""}:$sessionId"
    }

    /**
     * Returns false without publishing once the interrupt store generation or the signed-in
     * account changed. Otherwise it publishes the state, derives the pending and continue flags,
     * and writes the interrupt and continuation only when they changed; false then means a write
     * failed, which dispatchInterrupt and continueAfterInterrupt treat as a failed start.
     */
    private fun publishObservation(state: CodexObservationLifecycle): Boolean {
        if (interruptStoreGeneration != CodexInterruptStore.generation) return false
        val accountId = interruptAccountId
        if (accountId != null && accountId != api.currentUserIdForStorage()) return false
        val interruptUnchanged = _observation.value.interrupt == state.interrupt
        val continuationUnchanged = _observation.value.continuation == state.continuation
        _observation.value = state
        // The pending flag is shown only while the observation is also running.
        _interruptPending.value = state.interrupt?.pending == true && state.running
        _turnWasInterrupted.value = state.showsContinue && !hasPendingTurnSubmission()
        val interrupt = state.interrupt
        var persisted = true
        // commit is synchronous, so its result tells whether the interrupt reached storage; a
        // throw counts as failure too.
        if (!interruptUnchanged) {
            val key = interruptStorageKey()
            if (key != null && interrupt != null) {
                persisted = runCatching {
                    interruptPreferences.edit()
                        .putString(
                            key,
                            JSONObject()
                                .put("requestId", interrupt.requestId)
                                .put("expectedTurnId", interrupt.expectedTurnId)
                                .put("ownerId", interrupt.ownerId)
                                .put("state", interrupt.state)
                                .put("error", interrupt.error)
                                .toString()
                        )
                        .commit()
                }.getOrDefault(false)
            }
        }
        if (!continuationUnchanged) {
            persisted = persistContinuation(state.continuation) && persisted
        }
        // Every publish re-evaluates continuation and interrupt recovery, so their jobs start or
        // stop with the published state.
        recoverContinuation()
        // A snapshot that is not running ends any activity row.
        if (state.snapshot != null && !state.running) {
            setActivity(null)
        }
        rebuild()
        scheduleInterruptRecovery()
        return persisted
    }

    /**
     * Missing or unparseable stored data leaves the observation as it is; the return inside
     * runCatching leaves the whole method.
     */
    private fun restoreInterrupt() {
        val key = interruptStorageKey() ?: return
        val stored = runCatching {
            val raw = interruptPreferences.getString(key, null) ?: return
            JSONObject(raw)
        }.getOrNull() ?: return
        val storedState = stored.optString("state")
        val current = _observation.value
        val requestId = stored.optString("requestId")
        val expectedTurnId = stored.optString("expectedTurnId")
        // optString renders a JSON null as the text "null", so that text and blank both count as
        // absent.
        val ownerId = stored.optString("ownerId").takeUnless { it.isBlank() || it == "null" }
        // A request that was still being sent or confirmed is restored as unconfirmed.
        val restoredState = if (storedState in setOf("requesting", "confirming")) "unconfirmed" else storedState
        val error = stored.optString("error").takeUnless { it.isBlank() || it == "null" }
        publishObservation(
            current.copy(
                interrupt = CodexInterruptIntent(requestId, expectedTurnId, ownerId, restoredState, error)
            )
        )
    }

    private fun showGoalNotice(text: String) {
        goalNoticeText = text
        _goalNoticeActive.value = true
        _transientError.value = text
    }

    /**
     * Only the transient error is cleared, and only while a goal notice is active; the active flag
     * itself stays set.
     */
    fun dismissGoalNotice() {
        if (_goalNoticeActive.value) _transientError.value = null
    }

    /**
     * Device id falls back from the session's source device to the work device context, then to an
     * empty string.
     */
    fun ringConversation(key: String): RingConversation {
        val deviceId = sourceDeviceId
            ?: api.workDevices.context("codex")?.workDeviceId
            ?: ""
        return RingConversation("codex", key, deviceId)
    }

    internal fun now(): Long = System.currentTimeMillis()

    /**
     * Reads the fixed-key record under the shared lock. Returns null when no record exists, when
     * it belongs to another intent than expected, or when bubbleId, cwd or text is missing.
     */
    private fun atomicCreateSnapshot(expectedIntentId: String? = null): AtomicCreateSnapshot? = synchronized(
        atomicCreatePreferencesLock) {
        val prefs = atomicCreatePrefs
        val intentId = prefs.getString("intentId", null) ?: return@synchronized null
        if (expectedIntentId != null && intentId != expectedIntentId) return@synchronized null
        AtomicCreateSnapshot(
            intentId = intentId,
            bubbleId = prefs.getString("bubbleId", null) ?: return@synchronized null,
            cwd = prefs.getString("cwd", null) ?: return@synchronized null,
            text = prefs.getString("text", null) ?: return@synchronized null,
            createdAt = prefs.getLong("createdAt", 0L),
            deliveryState = prefs.getString("deliveryState", null),
            checkAgainAvailable = prefs.getBoolean("checkAgainAvailable", false),
        )
    }

    /**
     * A repeated call only takes the watch lease again, restarts the reachability collector and
     * runs onForeground. The first call opens the session: it restores interrupt, continuation and
     * pending sends, then prepares a draft page for "new" or paints the cache and reconciles in a
     * coroutine.
     */
    fun start(
        resumeSessionId: String,
        cwd: String,
        externalOpenIn: String? = null,
        sourceDeviceId: String? = null,
    ) {
        // opened is called on every start, including a repeated one.
        if (resumeSessionId.isNotEmpty() && resumeSessionId != "new") CodexWatchLeases.shared.opened(engine, resumeSessionId)
        startWaitingSignals()
        if (started) {
            onForeground()
            return
        }
        started = true
        observationAttached = true
        accessoryAdapter.start()
        // sessionId is set before restoring, because the interrupt key, continuation key and
        // pending-send filter are built from it.
        sessionId = resumeSessionId
        modelSettings.open(sessionId)
        this.cwd = cwd
        this.sourceDeviceId = sourceDeviceId
        // Must be set before restoreInterrupt and restoreContinuation, since interruptStorageKey
        // returns null until it is.
        interruptAccountId = api.currentUserIdForStorage()
        restoreInterrupt()
        restoreContinuation()
        openIn = externalOpenIn
        // "new" has no server session id yet; pending sends are restored by "new" and the cwd.
        when (sessionId) {
            "new" -> {
                startAtomicCreateRecovery()
                restorePendingSends("new", cwd)
            }
            else -> restorePendingSends(resumeSessionId, cwd)
        }
        _externalOpenNotice.value = codexExternalOpenNotice(externalOpenIn)
        if (resumeSessionId == "new") {
            // Adopt the current draft only when it was captured for the same cwd.
            val fromDraft = agentDisplayMode.currentSessionRef(engine).value?.takeIf {
                // A draft ref qualifies when it carries a token and is still "new" or was adopted
                // from the draft; otherwise a fresh "new" ref for this cwd is created and read
                // back.
                it.cwd == cwd && it.draftToken != null && (it.key == "new" || it.adoptedFromDraft)
            } ?: agentDisplayMode.setCurrentSession(engine, "new", cwd)
                .let { agentDisplayMode.currentSessionRef(engine).value?.takeIf { ref -> ref.key == "new" && ref.cwd == cwd } }
            // Without a token, observeDraftAdoption does nothing and a later deliver fails with
            // draft_not_current.
            ownedDraftToken = fromDraft?.draftToken
            observeDraftAdoption()
            // A new session waits for its first send.
            _attaching.value = false
            _syncState.value = CodexSyncState.Live
            rebuild()
            // Route by the engine carried by the auto-send request.
            val auto = agentDisplayMode.pendingAutoSend.value
                ?.takeIf { it.engine == "codex" }
            if (auto != null) {
                agentDisplayMode.consumeAutoSend()
                // The auto-send request is consumed before sending, so it runs once.
                send(auto.prompt)
            }
            return
        }
        viewModelScope.launch {
            // Paint the cached transcript first; null means the session or user changed meanwhile.
            val painted = restoreCachedPaper(resumeSessionId) ?: return@launch
            // A cold start (nothing painted from cache) shows the attaching state and forces a
            // full reconcile.
            val coldStart = !painted
            if (coldStart) _attaching.value = true
            // Make sure the E2E session key exists before reconciling; failures are ignored.
            runCatching { e2eKeyStore.ensureSessionKey(api, engine, resumeSessionId) }
            // The lease freezes the painted cache during the first reconcile; it is released as
            // failed when reconcile did not cover the tail or threw.
            val keyToken = beginHistoryPublication()
            startSync()
            startWatchdog()
            startKeepalive()
            startHistorySignals()
            val tailCovered = runCatching { reconcile(forceFull = coldStart) }.getOrDefault(false)
            releaseHistoryPublication(keyToken, failed = !tailCovered)
            val cleanId = resumeSessionId.takeIf { it != "new" && it.isNotBlank() }
            // The path counts as ready when the tail was covered or the source is known missing.
            if (cleanId != null) if (tailCovered || _sourceMissing.value) agentDisplayMode.markCodexMacPathReady() else agentDisplayMode.markCodexMacPathFailed()
            publishHistoryOpenStatus()
            // Ask whether older pages exist once entries are present.
            if (entries.isNotEmpty()) refreshOlderPageStatus()
            recoverPendingControl()
        }
    }

    /**
     * Returns null when the session or account changed during the cache read, false when there is
     * no non-empty cache, and true when it painted.
     */
    private suspend fun restoreCachedPaper(resumeSessionId: String): Boolean? {
        val userAtEntry = api.currentUserIdForStorage()
        val cachedPaper: CCTranscriptSlice? = withContext(Dispatchers.IO) {
            this@CodexSessionViewModel.loadCachedPaper(resumeSessionId)
        }
        // The open session or the signed-in user changed while the cache was read.
        if (sessionId != resumeSessionId || api.currentUserIdForStorage() != userAtEntry) return null
        val paper = cachedPaper?.takeIf { it.entries.isNotEmpty() } ?: return false
        // Populate the context question from the latest user entry of the cached paper.
        paper.entries.indexOfLast { it.kind == "user_text" }.takeIf { it >= 0 }?.let { i ->
            _contextQuestion.value = CodexBlock(codexCommittedBlockId(paper.startIndex + i), CodexBlockKind.User, paper.entries[i].text ?: "")
        }
        // Paint a bounded tail of the cache instead of projecting all of it.
        val cachedPlan = AgentTranscriptWindowPolicy.cachedPaper(
            cachedCount = paper.entries.size,
            tailHasUser = paper.entries.any { it.kind == "user_text" },
            cachedStart = paper.startIndex,
        )
        entries.clear()
        // If the plan gives tailStart 40 and tailCount 200 for a cache starting at 1,000, cached
        // entries 40 to 239 are kept and committedStartIndex becomes 1,040.
        entries.addAll(paper.entries.drop(cachedPlan.tailStart).take(cachedPlan.tailCount))
        entriesVersion += 1
        committedStartIndex = paper.startIndex + cachedPlan.tailStart
        setDetachedTail(null)
        localOlderMissingAt = null
        total = paper.total
        anchored = true
        restoredCachedPaper = true
        _hasOlder.value = CodexOlderPagePresentation.hasOlder(committedStartIndex)
        _syncState.value = CodexSyncState.Syncing
        rebuild()
        _attaching.value = false
        refreshOlderPageStatus()
        return true
    }

    fun noteScrollPinnedToBottom(pinned: Boolean) {
        val wasPinned = isPinnedToBottom
        isPinnedToBottom = pinned
        // Re-pinned while held paper waits on a pending reconcile: cancel it and reconcile again under a publication lease.
        if (pinned && !wasPinned && heldCommittedPaper != null && reconcileRead != null && !reconcileFollowsLatest) {
            val pinLease = beginHistoryPublication()
            reconcileRead?.cancel()
            reconcileRead = null
            catchUpWindow.reset()
            viewModelScope.launch {
                var failed = true
                try { failed = !runCatching { reconcile() }.getOrDefault(false) } finally { releaseHistoryPublication(pinLease, failed) }
            }
        }
        // The rest runs only when unpinning while a latest-window backup exists; re-pinning
        // returns here and keeps the backup.
        val previous = latestWindowPrevious ?: return
        if (pinned) return
        latestWindowPrevious = null
        // Reveal the recovered bottom context at once; the reconcile below repairs any drift.
        entries.clear()
        entries.addAll(previous.entries)
        entriesVersion++
        committedStartIndex = previous.startIndex
        setDetachedTail(null)
        localOlderMissingAt = null
        // The restored window has not been checked against the server, so the cursor is
        // unconfirmed and the revision moves, which makes reads started under the old revision
        // fail their scope checks.
        canonicalCursorConfirmed = false
        questionContextRevision = questionContextRevision + 1
        catchUpWindow.reset()
        // Any frozen paper is dropped so the restored window shows at once.
        heldCommittedPaper = null
        adoptRecoveredWindow()
        rebuild()
        viewModelScope.launch { reconcile() }
    }

    // Drops the latest-window backup once the sync policy confirms the pinned bottom window was published.
    fun noteLatestWindowPublished(publishedGeneration: Int?) {
        if (!isPinnedToBottom) return
        // Only a publication that the policy matches to the current committed range lets the
        // backup go.
        if (!CodexTranscriptSyncPolicy.publishedLatestWindow(publishedGeneration, committedStartIndex, committedEnd)) return
        latestWindowPrevious = null
    }

    fun manualRefresh() {
        // A second request while a refresh runs is ignored.
        if (_paperRefreshState.value == CodexManualRefreshState.Refreshing) return
        viewModelScope.launch {
            _paperRefreshState.value = CodexManualRefreshState.Refreshing
            val result = runPaperRefresh()
            _paperRefreshState.value = when (result) {
                CodexManualRefreshFeedback.Success -> CodexManualRefreshState.Success
                CodexManualRefreshFeedback.Failure -> CodexManualRefreshState.Failed
                CodexManualRefreshFeedback.Neutral -> CodexManualRefreshState.Idle
            }
            // Keep the success/failure state visible briefly, unless a new refresh has started meanwhile.
            if (result == CodexManualRefreshFeedback.Neutral) return@launch
            // Success or failure stays visible for 1.8 s; a refresh started meanwhile keeps its
            // Refreshing state.
            delay(1_800)
            if (_paperRefreshState.value != CodexManualRefreshState.Refreshing) {
                _paperRefreshState.value = CodexManualRefreshState.Idle
            }
        }
    }

    /**
     * Clears the retry schedule and media attempt counts, retries key recovery, reconciles, then
     * probes the server with a zero-limit read; when the server is ahead of the committed end it
     * reconciles once more. The policy turns the outcome into feedback.
     */
    private suspend fun runPaperRefresh(): CodexManualRefreshFeedback {
        if (sessionId.isEmpty() || sessionId == "new") return CodexManualRefreshFeedback.Neutral
        val target = sessionId
        reconcileRetry?.cancel()
        reconcileRetry = null
        noteHistoryRecoverySignal()
        recoverHistoryKeyIfPending(target)
        mediaRecoveryAttempts.clear()
        // Publishes a new tick value so collectors of upwardRetryTick see that a manual refresh
        // happened.
        _upwardRetryTick.value = _upwardRetryTick.value + 1
        var reconciled = runCatching { reconcile() }.getOrDefault(false)
        // The session may have been switched while suspended.
        if (sessionId != target) return CodexManualRefreshFeedback.Neutral
        // A failure shown in the status only when the source is not known missing.
        historyManualRefreshFailed = !reconciled && !_sourceMissing.value
        publishHistoryOpenStatus()
        recoverPendingControl()
        recoverLoadedMedia()
        // A read with limit 0, used here only for its notFound flag and total.
        val slice = runCatching { api.getCCTranscriptSlice(target, engine = engine, limit = 0) }.getOrNull()
        if (sessionId != target) return CodexManualRefreshFeedback.Neutral
        var remoteTotal: Int? = null
        if (slice != null) {
            if (notFoundIsMissing(slice)) {
                markSourceMissing()
            } else {
                // A not-found slice that is not treated as missing counts as zero entries.
                val count = if (slice.notFound) 0 else slice.total
                remoteTotal = count
                lastKnownEntryCount = maxOf(lastKnownEntryCount ?: 0, count)
                // The server holds entries beyond the committed range: reconcile again.
                if (!_sourceMissing.value && getCommittedEnd() < count) {
                    reconciled = runCatching { reconcile() }.getOrDefault(false)
                }
            }
        }
        return CodexTranscriptSyncPolicy.paperRefreshFeedback(
            reconciled,
            _sourceMissing.value,
            committedStartIndex,
            getCommittedEnd(),
            remoteTotal,
        )
    }

    fun updateCwd(newCwd: String) {
        // Ignored before start and for blank values.
        if (started && newCwd.isNotBlank()) cwd = newCwd
    }

    /**
     * When another page adopts this draft into a real session, this page restarts itself on that
     * session: clearing started lets start take its first-open path.
     */
    private fun observeDraftAdoption() {
        val token = ownedDraftToken ?: return
        viewModelScope.launch {
            agentDisplayMode.codexDraftAdoption.collect { adopted ->
                // While this page's own delivery context is open, it adopts in place; its own
                // adoption record, seen here before sessionId moves, must not restart it.
                if (adopted == null || adopted.token != token || sessionId != "new" || pendingDraftDeliveryContext != null) return@collect
                streamJob?.cancel()
                started = false
                start(adopted.sessionId, adopted.cwd)
            }
        }
    }

    /**
     * Saves the newest up to 240 committed entries (from the detached tail if present) as the
     * cached window, with the dirty ranges of both held runs. With committed end 1,000 and 300
     * newest entries it saves 760 to 999.
     */
    internal fun persistCache() {
        if (sessionId.isEmpty() || sessionId == "new" || entries.isEmpty()) return
        val detached = detachedTail
        val newest = newestCommitted.takeLast(240)
        val latest = detached?.let {
            listOf(committedStartIndex to entries, it.start to it.entries)
        } ?: listOf(committedStartIndex to entries)
        AgentTranscriptCache.saveCodexWindow(
            sessionId,
            CCTranscriptSlice(newest, getCommittedEnd() - newest.size, total),
            archiveDirty.take(latest, total),
        )
    }

    /**
     * Clears the fatal error and restarts the stream and a reconcile, except for a "new" or empty
     * session.
     */
    fun retry() {
        _fatalError.value = null
        runnerPresumedDead = false
        if (sessionId.isNotEmpty() && sessionId != "new") {
            streamJob?.cancel()
            startSync()
            viewModelScope.launch { runCatching { reconcile() } }
        }
    }

    /**
     * Only leaves the Interrupted state; other states are already syncing or live.
     */
    fun retryLiveSync() {
        if (_syncState.value != CodexSyncState.Interrupted || sessionId == "new") return
        liveSyncFailures = 0
        _syncState.value = CodexSyncState.Syncing
        startSync()
        viewModelScope.launch { runCatching { reconcile() } }
    }

    internal fun onLiveFrame() {
        // An Interrupted state returns to Live on the first frame; other states are left to
        // reconcile and watch handling.
        liveSyncFailures = 0
        if (_syncState.value == CodexSyncState.Interrupted) _syncState.value = CodexSyncState.Live
        threadGoal.connected()
    }

    internal fun startSync() {
        // Replaces any running stream loop; the loop never ends on its own and stops only when
        // streamJob or the scope is cancelled.
        streamJob?.cancel()
        streamJob = viewModelScope.launch {
            // Reconnect with exponential backoff capped at 30s; a stream that ends cleanly resets it.
            var backoffMs = 1_000L
            while (true) {
                var hadFrame = false
                var failed = false
                try {
                    // Resumes from the last sequence, passing -1 while none has been seen; each
                    // body callback records the sequence and the frame time.
                    api.ccStream(sessionId, if (lastSeq > 0) lastSeq else -1L, engine) { seq ->
                        if (seq >= 0L) lastSeq = seq
                        lastFrameAt = now()
                        if (!hadFrame) {
                            // Setting hadFrame on the first body byte means a connection that
                            // closes before any frame is parsed still counts as having had a
                            // frame. The first-frame reconcile is launched at most once per
                            // connection attempt.
                            hadFrame = true
                            viewModelScope.launch {
                                readReconciled()
                            }
                        }
                    }.collect(FrameCollector(this@CodexSessionViewModel))
                    backoffMs = 1_000L
                } catch (ce: CancellationException) { throw ce }
                catch (_: Exception) { failed = true }

                // The failure count is updated after every connection end, from whether a frame
                // arrived and whether the stream threw.
                liveSyncFailures = AgentLiveSyncPolicy.failures(
                    previous = liveSyncFailures,
                    receivedFrame = hadFrame,
                    threw = failed,
                )
                if (AgentLiveSyncPolicy.isInterrupted(liveSyncFailures)) {
                    _syncState.value = CodexSyncState.Interrupted
                }

                // After every connection end, clean or failed, settings, goal and observation are
                // marked disconnected before the pause.
                modelSettings.disconnected()
                threadGoal.disconnected()
                publishObservation(_observation.value.disconnected())
                delay(backoffMs)
                // After failures the pauses run 1, 2, 4, 8, 16, 30, 30 s; a connection that ended
                // without throwing resets the next pause to 1 s.
                backoffMs = (backoffMs * 2).coerceAtMost(30_000L)
            }
        }
    }

    internal fun startKeepalive() {
        // Every 240 s it renews the watch, waits 6 s, and reconciles when the policy finds no new
        // acknowledgement since the renewal.
        keepaliveJob?.cancel()
        keepaliveJob = viewModelScope.launch {
            while (true) {
                delay(240_000L)
                val seenBeforeWatch = watchOksSeen
                watchSession(sessionId)
                // Wait briefly for a watch acknowledgement before deciding whether a read is needed.
                delay(6_000L)
                if (CodexTranscriptSyncPolicy.keepaliveNeedsRead(
                        seenBeforeWatch,
                        watchOksSeen,
                    )
                ) {
                    runCatching { reconcile() }
                }
            }
        }
    }

    /**
     * Replaces any running watchdog; it checks stream silence first and watch overdue state second
     * on each tick.
     */
    internal fun startWatchdog() {
        watchdogJob?.cancel()
        watchdogJob = viewModelScope.launch {
            while (true) {
                delay(WATCHDOG_INTERVAL_MS)
                val t = now()
                // 按实际收帧时间（lastFrameAt）判断静默。
                if (t - lastFrameAt > STALL_THRESHOLD_MS && sessionId != "new") {
                    // 静默超时：拆掉当前流、重新同步，再对账一次。
                    streamJob?.cancel()
                    startSync()
                    runCatching { reconcile() }
                    // The frame clock is reset so the next check waits a full threshold instead of
                    // restarting the stream again at once.
                    lastFrameAt = now()
                } else if (transcriptWatch.recoverIfOverdue(t)) {
                    runCatching { watchSession(sessionId) }
                    runCatching { reconcile() }
                }
            }
        }
    }

    /**
     * Any progress also lifts a presumed-dead runner and its fatal error.
     */
    private fun markProgress() {
        lastProgressAt = now()
        if (runnerPresumedDead) {
            runnerPresumedDead = false
            _fatalError.value = null
        }
    }

    /**
     * Equal states are ignored so collectors are not woken; an active state clears the interrupted
     * flag.
     */
    private fun setActivity(state: CodexActivityState?) {
        if (_activity.value == state) {
            return
        }
        _activity.value = state
        if (state?.isActive == true) {
            _turnWasInterrupted.value = false
        }
        refreshWorkingVisibility()
    }

    /**
     * With an observation snapshot the runner only shows as unavailable; the fatal error path is
     * for sessions without one.
     */
    private fun markRunnerDead(message: String) {
        // 已有观察快照时只标记断开，不弹致命错误。
        if (_observation.value.snapshot != null) {
            publishObservation(_observation.value.disconnected("unavailable"))
            rebuild()
            return
        }
        runnerPresumedDead = true
        isWorkingTurn = false
        setActivity(null)
        _fatalError.value = message
        rebuild()
    }

    /**
     * Forgets the persisted session for this engine so it is not reopened, and shows the
     * invalid-session error.
     */
    private fun selfHealUnresumable() {
        agentDisplayMode.forgetPersistedSession(engine)
        runnerPresumedDead = true
        isWorkingTurn = false
        setActivity(null)
        _fatalError.value = L10n.sessionIdInvalid
        rebuild()
    }

    /**
     * With syncExecution, an execution observation from the store is folded into the lifecycle;
     * only a new instance bumps the revision and publishes.
     */
    private fun applyObserverWorkSlot(syncExecution: Boolean = false) {
        if (syncExecution) {
            objectStore.executionObservation()?.let { snapshot ->
                val current = _observation.value
                val lifecycle = current.observe(snapshot)
                if (lifecycle !== current) {
                    observationRevision.value = observationRevision.value + 1L
                    publishObservation(lifecycle)
                }
            }
        }
        val node = objectStore.renderTree().firstOrNull { it.placement == "workingSummary" }
        // The working-summary node decides the working flag: animating, working or paused count as
        // working, and terminal statuses force it off.
        isWorkingTurn = node?.animating == true || node?.status == "working" || node?.status == "paused"
        // 终态状态一律视为不在工作。
        if (node?.status in setOf("completed", "interrupted", "failed", "idle")) {
            isWorkingTurn = false
        }
        _shouldShowWorking.value = isWorkingTurn
        rebuild()
    }

    /**
     * Applies one stream frame. Remote paper frames are buffered while history is held, unless
     * they are being replayed. Most branches return; Status, TermTurn and ActivityStatus fall out
     * of the when without effect when an observation snapshot overrides them.
     */
    internal fun applyFrame(frame: CCFrame) {
        lastFrameAt = now()
        // While history is held, remote paper frames are buffered instead of applied.
        if (CodexHistoryHoldPolicy.buffersRemoteFrames(
                paperHeld = heldCommittedPaper != null,
                remoteGapHeld = remoteGapHeld,
                replaying = replayingPaperFrames,
            ) && CodexHistoryHoldPolicy.isRemotePaperFrame(frame)
        ) {
            heldPaperFrames.add(frame)
            return
        }
        when (frame) {
            is CCFrame.SendReceipt -> {
                // Only failed receipts matter here, and only as possible media refusals.
                if (frame.ok == false) applyMediaRefusalReceipt(frame.error, frame.requestId)
                return
            }
            is CCFrame.CodexSettings -> {
                modelSettings.observe(frame.json)
                return
            }
            is CCFrame.CodexGoal -> {
                threadGoal.observe(frame.json)
                return
            }
            CCFrame.StreamOpen -> {
                // Each new stream resumes waiting sends, reopens settings, renews the watch,
                // reconciles and re-reads pending controls.
                viewModelScope.launch {
                    resumeWaitingSends()
                    modelSettings.open(sessionId)
                    watchSession(sessionId)
                    runCatching { reconcile() }
                    recoverPendingControl()
                }
                return
            }
            is CCFrame.SystemInit -> {
                val realId = frame.sessionId
                // Only a "new" page records the id, and only a canonical UUID; adoption happens
                // later.
                if (this.sessionId == "new" && realId != null && isCanonicalSessionUuid(realId)) {
                    pendingRealSessionId = realId
                }
                return
            }
            is CCFrame.TranscriptAppend -> {
                applyAppend(frame)
                markProgress()
                return
            }
            is CCFrame.QuestionReplies -> { applyQuestionReplies(frame); return }
            is CCFrame.TranscriptHint -> {
                // A media_ready hint refreshes that one entry, replaying if a refresh is already
                // running; other hints request a catch-up read.
                if (frame.reason == "media_ready") {
                    frame.startIndex?.let { refreshMediaEntry(it, true) }
                    return
                }
                transcriptCatchUp.request()
                return
            }
            CCFrame.TranscriptReset -> {
                // Drops every assumption about the current window: older-page cache, dirty ranges,
                // buffered frames and the forward stage. anchored false makes the forced reconcile
                // a full tail read; the entries stay painted until it replaces them.
                latestWindowPrevious = null
                windowJob?.cancel()
                windowJob = null
                settledCanonicalUserIndexes.clear()
                heldPaperFrames.clear()
                remoteGapHeld = false
                forwardStage.clear()
                catchUpWindow.reset()
                anchored = false
                lastKnownEntryCount = null
                watermarkLive = false
                questionContextRevision += 1
                archiveDirty.clear()
                AgentTranscriptCache.invalidateOlderPages(engine, sessionId)
                viewModelScope.launch { runCatching { reconcile(true) } }
                return
            }
            is CCFrame.WatchOk -> {
                recoverLoadedMedia()
                _syncState.value = CodexSyncState.Live
                // The known count only grows: a report of 80 after 120 keeps 120.
                val previous = lastKnownEntryCount ?: frame.entryCount
                lastKnownEntryCount = maxOf(previous, frame.entryCount)
                watermarkLive = true
                watchOksSeen += 1
                transcriptWatch.received(now(), frame.periodic)
                // A reconcile is launched only when the sync policy finds the reported count out
                // of step with the committed end.
                if (CodexTranscriptSyncPolicy.modeForWatch(frame.entryCount, committedEnd) != null) {
                    viewModelScope.launch {
                        runCatching { reconcile() }
                    }
                }
                return
            }
            CCFrame.WatchFailed -> {
                _syncState.value = CodexSyncState.Syncing
                transcriptWatch.failed(now())
                transcriptCatchUp.request()
                return
            }
            is CCFrame.StreamTextDelta -> {
                val decrypted = e2eCodec.decryptDelta(sessionId, frame.text)
                // A replace delta with item and turn ids updates a tagged message in place; other
                // deltas append to the per-index buffer and count as working progress.
                if (frame.replace && frame.itemId != null && frame.turnId != null) {
                    taggedMessages.upsert(
                        frame.itemId,
                        frame.turnId,
                        frame.index,
                        decrypted,
                        frame.streaming == true,
                    )
                    refreshTaggedMessageMetadata()
                } else {
                    streamText.getOrPut(frame.index) { StringBuilder() }.append(decrypted)
                    isWorkingTurn = true
                    markProgress()
                }
                streamRebuild.schedule()
                return
            }
            is CCFrame.StreamThinkingDelta -> {
                streamThinking.getOrPut(frame.index) { StringBuilder() }
                    .append(e2eCodec.decryptDelta(sessionId, frame.text))
                isWorkingTurn = true
                markProgress()
                streamRebuild.schedule()
                return
            }
            is CCFrame.Assistant -> { markProgress(); return }
            is CCFrame.ToolUse -> {
                taggedMessages.upsertTool(frame.id, frame.name, frame.inputJson)
                markProgress()
                streamRebuild.schedule()
                return
            }
            is CCFrame.ToolResult -> {
                taggedMessages.upsertToolResult(frame.toolUseId, frame.content, frame.isError)
                markProgress()
                streamRebuild.schedule()
                return
            }
            is CCFrame.ToolProgress -> {
                markProgress()
                return
            }
            is CCFrame.Status -> {
                // An idle status always requests a catch-up read, even when a snapshot overrides
                // the rest of this branch.
                if (frame.state == "idle") transcriptCatchUp.request()
                // Only applied while no observation snapshot is present.
                if (_observation.value.snapshot == null) {
                    if (frame.state == "idle") {
                        // The activity is cleared on idle only when the policy allows it for the
                        // current activity.
                        if (shouldClearCodexActivityState(true, _activity.value?.isActive == true)) {
                            isWorkingTurn = false; setActivity(null); clearStreaming()
                        }
                    } else { clearAuthExpired(); isWorkingTurn = true; markProgress() }
                    rebuild(); return
                }
            }
            is CCFrame.Usage -> { markProgress(); return }
            is CCFrame.AccountStatus -> {
                // ready clears the auth and admission notices; other states show a reason only
                // when one can be worded.
                if (frame.state == "ready") {
                    _authExpired.value = false
                    _accountAdmissionNotice.value = null
                } else {
                    val reason = CodexDeliveryFailure.reasonText(frame.reason)
                    if (reason != null) _accountAdmissionNotice.value = reason
                }
                rebuild()
                return
            }
            is CCFrame.AuthExpired -> {
                isWorkingTurn = false; setActivity(null); clearStreaming(); _authExpired.value = true
                _accountAdmissionNotice.value = CodexDeliveryFailure.reasonText(frame.reason)
                    ?: L10n.codexAuthExpiredNotice
                rebuild(); return
            }
            is CCFrame.ResultError -> {
                // Checked in order: an unresumable session, a runner exit notice, a media refusal,
                // any other non-send failure (which ends the runner unless auth has expired), and
                // last a send failure, which fails the latest retryable or confirming bubble.
                if (sessionId != "new" && frame.errors.indicatesUnresumableSession)
                    selfHealUnresumable()
                else if (frame.errors.indicatesCodexRunnerExitNotice) {
                    isWorkingTurn = false
                    setActivity(null)
                    rebuild()
                } else if (PhoneMediaSendFailure.isRefusal(frame.errors)) {
                    if (mediaRefusals.claimSentence()) return
                    // Only the latest bubble that can still be retried or is confirming takes the refusal.
                    val target = pending.lastOrNull {
                        it.deliveryStatus.allowsRetry || it.deliveryStatus.state == CodexDeliveryState.Confirming
                    }
                    if (target != null) applyMediaRefusal(frame.errors, target.id)
                } else if (
                    CodexDeliveryFailure.legacyMediaFailure(frame.errors) == null &&
                    !CodexComposerNoticePolicy.isSendFailureNotice(frame.errors)
                ) {
                    if (!_authExpired.value) {
                        markRunnerDead(frame.errors.ifBlank { L10n.codexNotDelivered })
                    }
                } else {
                    failLastPendingRetryable(CodexDeliveryFailure.legacyMediaFailure(frame.errors))
                    isWorkingTurn = false; setActivity(null); _transientError.value = null
                    rebuild()
                }
                return
            }
            is CCFrame.SessionStatus -> {
                // Without a snapshot, an idle session ends the working flag.
                if (_observation.value.snapshot == null && frame.state == "idle") {
                    isWorkingTurn = false; rebuild()
                }
                return
            }
            is CCFrame.TermTurn -> {
                if (_observation.value.snapshot == null) {
                    // A running turn clears expired auth and counts as progress; a stopped one
                    // marks the turn as ended from outside.
                    if (frame.running) {
                        clearAuthExpired()
                        turnEndedExternally = false
                        isWorkingTurn = true
                        markProgress()
                    } else {
                        turnEndedExternally = true
                        isWorkingTurn = false
                    }
                    rebuild(); return
                }
            }
            CCFrame.BridgeOffline -> {
                // The bridge going offline marks the observation unavailable instead of showing a
                // fatal error.
                publishObservation(_observation.value.disconnected("unavailable"))
                rebuild()
                return
            }
            CCFrame.BridgeOnline -> {
                // Back online: resume waiting sends, clear the fatal error, renew the watch,
                // reconcile and re-read controls.
                viewModelScope.launch {
                    resumeWaitingSends()
                    _fatalError.value = null
                    watchSession(sessionId)
                    runCatching { reconcile() }
                    recoverPendingControl()
                }
                return
            }
            is CCFrame.CodexObserverEvent -> {
                val json = frame.json
                // Observer events feed the object store; snapshots also sync the execution
                // observation into the lifecycle.
                when (frame.kind) {
                    "codex_observation_opened" -> CodexObserverJSON.opened(json)?.let(objectStore::openObservation)
                    "codex_snapshot" -> CodexObserverJSON.snapshot(json)?.let {
                        objectStore.applySnapshot(it)
                        applyObserverWorkSlot(true)
                    }
                    "codex_delta" -> CodexObserverJSON.delta(json)?.let {
                        objectStore.applyDelta(it)
                        applyObserverWorkSlot()
                    }
                    "codex_observation_reset" -> CodexObserverJSON.opened(json)?.let(objectStore::resetObservation)
                }
                return
            }
            is CCFrame.CodexObservation -> {
                // Blank or literal "null" values count as absent.
                fun str(json: JSONObject, key: String): String? =
                    json.optString(key).takeUnless { it.isBlank() || it == "null" }

                val json = frame.json
                // Missing flags become an empty array, so the flag set is always built.
                val flags = json.optJSONArray("activeFlags") ?: JSONArray()
                val workDisplay = json.optJSONObject("workDisplay")?.let { display ->
                    CodexWorkDisplay(
                        display.optBoolean("visible"),
                        display.optString("title").takeUnless { it.isBlank() || it == "null" },
                        display.optString("itemId").takeUnless { it.isBlank() || it == "null" },
                    )
                }
                val previous = _observation.value
                val next = previous.observe(
                    CodexObservationSnapshot(
                    observationState = json.optString("observationState", "unavailable"),
                    status = json.optString("status", "unknown"),
                    activeTurnId = str(json, "activeTurnId"),
                    turnId = str(json, "turnId"),
                    ownerId = str(json, "ownerId"),
                    generationId = str(json, "generationId"),
                    connectionEpoch = json.optLong("connectionEpoch"),
                    activeFlags = (0 until flags.length()).mapTo(linkedSetOf()) { index -> flags.optString(index) },
                    turnStartedAt = str(json, "turnStartedAt"),
                    workDisplay = workDisplay,
                    )
                )
                // observe returned the same instance, so there is no change to publish or count.
                if (next === previous) return
                if (next == previous) {
                    // An equal lifecycle only bumps the revision.
                    observationRevision.value += 1
                    return
                }
                // When the running turn changes, the old turn's reasoning summaries and activity
                // are dropped so they do not show under the new turn.
                val previousTurn = previous.snapshot?.activeTurnId ?: previous.snapshot?.turnId
                if (previousTurn != null && next.observing && next.running && next.snapshot?.activeTurnId != previousTurn) {
                    liveReasoningSummaries.clear()
                    setActivity(null)
                }
                publishObservation(next)
                isWorkingTurn = next.running
                // A terminal status marks the turn as ended from outside, which hides the working
                // row.
                turnEndedExternally = next.snapshot?.status in setOf("completed", "interrupted", "failed", "idle")
                if (next.observing && !next.running) {
                    setActivity(null); clearStreaming()
                }
                rebuild()
                observationRevision.value += 1
                return
            }

            is CCFrame.CodexInterruptReceipt -> {
                val json = JSONObject(frame.payload)
                // A missing state reads as unconfirmed, and a blank error as none.
                publishObservation(_observation.value.receipt(
                    requestId = json.optString("requestId"),
                    expectedTurnId = json.optString("expectedTurnId"),
                    state = json.optString("state", "unconfirmed"),
                    error = json.optString("error").takeIf { it.isNotBlank() },
                ))
                return
            }

            is CCFrame.CodexSubagentActivity -> {
                // Only activity whose parent is this session is kept; a later report for the same
                // id replaces the earlier one.
                val subagent = CodexSubagentActivity.parse(frame.payload)?.takeIf { it.parentThreadId == sessionId }
                subagent?.let {
                    liveSubagents[it.id] = it
                    rebuild()
                }
                return
            }

            is CCFrame.ReasoningSummary -> {
                val summary = e2eCodec.decryptDelta(sessionId, frame.text).trim()
                // Keyed by item id and summary index; the row id is "rs-" plus that key, which
                // rebuild strips when comparing with committed entries.
                val key = "${frame.id}:${frame.summaryIndex}"
                // Only the latest reasoning summary is kept.
                liveReasoningSummaries.clear()
                if (summary.isNotEmpty()) {
                    liveReasoningSummaries[key] = CodexBlock(
                        id = "rs-$key", kind = CodexBlockKind.ReasoningSummary, text = summary,
                        isStreaming = frame.streaming,
                    )
                }
                rebuild()
                return
            }

            is CCFrame.ActivityStatus -> {
                // Applied when there is no snapshot or the snapshot is animating; the start time
                // prefers the snapshot's turn start over the frame's.
                if (_observation.value.snapshot == null || _observation.value.animating) {
                    val live = frame.active && frame.phase != "idle"
                    setActivity(
                        if (live) {
                            CodexActivityState(
                                phase = frame.phase,
                                active = frame.active,
                                summary = frame.summary,
                                count = frame.count,
                                startedAtMs = (_observation.value.snapshot?.turnStartedAt ?: frame.startedAt)
                                    .parseCodexActivityStartedAt(),
                                stepCurrent = frame.stepCurrent,
                                stepTotal = frame.stepTotal,
                                filesChanged = frame.filesChanged,
                                added = frame.added,
                                removed = frame.removed,
                                actionSummary = frame.actionSummary,
                            )
                        } else {
                            null
                        },
                    )
                    if (frame.active) {
                        markProgress()
                    }
                    rebuild(); return
                }
            }
            is CCFrame.QueueStatus -> { applyQueueStatus(frame); rebuild(); return }
            is CCFrame.UserText -> {
                // The text becomes a committed entry only while no tail is detached and it differs
                // from the last committed user entry and the newest bubble, so the copy of a
                // just-sent bubble is not added twice.
                val userText = e2eCodec.decryptDelta(sessionId, frame.text).trim()
                val lastUser = entries.lastOrNull { it.kind == "user_text" }?.text?.trim()
                val pendingUser = pending.lastOrNull()?.text?.trim()
                if (detachedTail == null
                    && userText.isNotEmpty()
                    && userText != lastUser && userText != pendingUser
                ) {
                    entries.add(
                        CCEntry(
                            "user_text", userText, null, null, false, null, frame.uuid,
                            timestamp = frame.timestamp,
                        ),
                    )
                    entriesVersion++
                }
                markProgress()
                // Any bubble the transcript now holds is settled.
                clearMatchedPending()
                rebuild(); return
            }
            is CCFrame.FileChange -> {
                markProgress()
                return
            }
            is CCFrame.AskUserRequest -> { _activeAsk.value = CCAskRequest(frame.requestId, frame.questions); return }
            is CCFrame.AskUserResolved -> { if (_activeAsk.value?.requestId == frame.requestId) _activeAsk.value = null; return }
            is CCFrame.ControlRequest -> {
                // receive may refuse the request; only a request kept in controls gets a draft and
                // a response id. A stored draft's response id wins, so a resend after restart
                // reuses the same idempotency key.
                _controls.value = _controls.value.receive(frame)
                if (controlRequest(frame.controlRequestId) == null) return
                ensureQuestionDraft(frame)
                val responseId = _questionDrafts.value[frame.controlRequestId]?.responseId
                    ?: UUID.randomUUID().toString()
                controlResponseIds.putIfAbsent(frame.controlRequestId, responseId)
                // Message questions are answered on the phone only and are not sent to the
                // accessory.
                if (!frame.isCodexMessageQuestion()) {
                    accessoryAdapter.present(frame)
                }
                publishAccessoryStatus()
                return
            }
            is CCFrame.ControlCancel -> { resolveControl(frame.controlRequestId); return }
            is CCFrame.CodexControlReceipt -> {
                // accepted and every terminal status resolve the control; failed or rejected renew
                // the response id only when the receipt names the current one, and show the error
                // or a not-delivered notice.
                val receipt = runCatching { JSONObject(frame.payloadJson) }.getOrNull()
                val requestId = receipt?.optString("controlRequestId").orEmpty()
                if (requestId.isNotBlank()) when (receipt?.optString("status")) {
                    "accepted" -> resolveControl(requestId)
                    "denied", "answered", "resolved", "stale", "stale_owner", "stale_route",
                    "cancelled", "expired" -> {
                        resolveControl(requestId)
                    }
                    "failed", "rejected" -> {
                        val responseId = receipt?.optString("responseId")?.takeIf(String::isNotBlank)
                        renewQuestionResponse(requestId, responseId)
                        _transientError.value = receipt?.optString("error").orEmpty().ifBlank {
                            L10n.codexNotDelivered
                        }
                    }
                }
                return
            }
            is CCFrame.TermPrompt -> {
                // A new terminal prompt replaces any earlier one and is shown on the accessory.
                _pendingTermPrompt.value = frame
                accessoryAdapter.present(frame)
                publishAccessoryStatus()
                return
            }
            is CCFrame.TermPromptGone -> {
                // The accessory is told even when the gone prompt is not the one on screen.
                accessoryAdapter.promptGone(frame.promptId)
                if (_pendingTermPrompt.value?.promptId == frame.promptId) {
                    _pendingTermPrompt.value = null
                    publishAccessoryStatus()
                }
                return
            }
            else -> return
        }
    }

    private fun optionalFrameString(json: JSONObject, key: String): String? =
        json.optString(key).takeIf { it.isNotBlank() && it != "null" }

    /**
     * A malformed items array keeps the items parsed before the error; a missing position falls
     * back to the array index. Bubbles whose text now appears in the queue are settled, except
     * failed retryable ones.
     */
    private fun applyQueueStatus(frame: CCFrame.QueueStatus) {
        queueActiveTurnId = frame.activeTurnId
        queueCanSteer = frame.canSteer
        _canSteerLive.value = frame.canSteer
        val items = mutableListOf<CodexQueuedMessage>()
        runCatching {
            val arr = JSONArray(frame.itemsJson)
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                items.add(CodexQueuedMessage(
                    id = o.optString("id", ""),
                    text = o.optString("text", ""),
                    position = o.optInt("position", i),
                    blockedReason = o.optString("blockedReason", "").takeIf { it.isNotBlank() },
                    canResume = o.optBoolean("canResume", false),
                    sentAt = outgoingMessageTime(o.optString("createdAt")),
                ))
            }
        }
        // Queue rows are published in position order.
        _queue.value = items.sortedBy { it.position }
        val texts = items.asSequence().map { it.text }.toSet()
        if (texts.isNotEmpty()) {
            val queuedPendingIds = pending
                .filter { it.deliveryStatus.state != CodexDeliveryState.FailedRetryable && it.text in texts }
                .map { it.id }
            queuedPendingIds.forEach(::settlePendingBubble)
        }
    }

    // ── Session identity ────────────────────────────────────────────────────

    internal fun adoptCreatedSessionInPlace(real: String, delivered: Boolean = false) {
        // Only a "new" page adopts, and only a canonical UUID. With a draft context or token, the
        // display mode must first record and acknowledge the adoption; a refusal returns before
        // any state changes.
        if (sessionId != "new" || !isCanonicalSessionUuid(real)) return
        val draftContext = pendingDraftDeliveryContext
        val draftToken = draftContext?.token ?: ownedDraftToken
        if (draftContext != null &&
            !agentDisplayMode.recordCodexDraftAdoption(draftContext, real, cwd)
        ) return
        if (draftToken != null &&
            !agentDisplayMode.acknowledgeCodexDraftAdoption(draftToken, real)
        ) return
        sessionId = real
        pendingRealSessionId = null
        _externalOpenNotice.value = null
        agentDisplayMode.markCodexMacPathReady()
        // The adopted session streams from its beginning, so the sequence is reset before
        // startSync.
        lastSeq = 0L
        streamJob?.cancel()
        startSync()
        startWatchdog()
        startKeepalive()
        CodexWatchLeases.shared.opened(engine, sessionId)
        viewModelScope.launch {
            watchSession(sessionId)
            runCatching { reconcile() }
        }
        if (e2eCodec.isEnabled()) {
            // Up to four attempts to obtain the session key, backing off a little longer each time.
            viewModelScope.launch {
                repeat(4) { attempt ->
                    e2eKeyStore.ensureSessionKey(api, engine, real)
                    if (e2eKeyStore.hasCek(real)) return@launch
                    delay(500L * (attempt + 1))
                }
            }
        }
        // Without a draft token the display mode is pointed at the real session directly.
        if (draftToken == null) {
            agentDisplayMode.setCurrentSession(engine, real, cwd)
        }
        pendingDraftDeliveryContext = null
        // Deliver the committed id only after every local session adoption step.
        AgentSessionAdoptedEvents.emit("codex", real, delivered)
    }

    // ── E2E helpers ─────────────────────────────────────────────────────────

    internal fun decryptEntry(entry: CCEntry): CCEntry {
        // When decryption returns the same string instance the entry itself is returned, so
        // unchanged entries are not copied.
        val text = entry.text ?: return entry
        val decrypted = e2eCodec.decryptEntryText(sessionId, text)
        return if (decrypted !== text) entry.copy(text = decrypted) else entry
    }

    // ── Tagged-message metadata recovery ─────────────────────────────────────

    private fun firstMissingTaggedMessageIndex(): Int? {
        // Looks only after the last user entry, in the current turn. For [user, assistant with
        // uuid, assistant without uuid] it returns 2; with no user entry the scan starts at 0.
        val start = entries.indexOfLast { it.kind == "user_text" } + 1
        for (index in start until entries.size) {
            val entry = entries[index]
            if (entry.kind == "assistant_text" && entry.uuid.isNullOrBlank()) return index
        }
        return null
    }

    private fun refreshTaggedMessageMetadata() {
        // Skipped when nothing is missing or a refresh is already in flight; the launched overload
        // receives the transcript index and committed end captured now.
        val firstMissing = firstMissingTaggedMessageIndex() ?: return
        if (taggedMetadataRefreshInFlight) return
        taggedMetadataRefreshInFlight = true
        val refreshSessionId = sessionId
        val userId = api.currentUserIdForStorage()
        val stableIndex = committedStartIndex + firstMissing
        val committedEnd = getCommittedEnd()
        viewModelScope.launch {
            refreshTaggedMessageMetadata(stableIndex, committedEnd, refreshSessionId, userId.orEmpty())
        }
    }

    /**
     * Cancels the delayed pass and all refresh jobs, forgets attempts and bumps the generation so
     * jobs already running stop writing.
     */
    private fun cancelMediaRefreshes() {
        mediaRecoveryJob?.cancel()
        mediaRecoveryJob = null
        mediaRecoveryAttempts.clear()
        mediaRefreshGeneration += 1
        mediaRefreshJobs.values.forEach { it.cancel() }
        mediaRefreshJobs.clear()
        pendingMediaRefreshes.clear()
    }

    /**
     * Ignores negative indexes and detached models; a running index is recorded for replay only
     * when asked, and no new job starts while 64 are running or no account is signed in.
     */
    internal fun refreshMediaEntry(absoluteIndex: Int, replayIfInFlight: Boolean = false) {
        if (absoluteIndex < 0 || !observationAttached) return
        if (mediaRefreshJobs.containsKey(absoluteIndex)) {
            if (replayIfInFlight) pendingMediaRefreshes.add(absoluteIndex)
            return
        }
        if (mediaRefreshJobs.size >= 64) return
        val model = this
        val sessionId = this.sessionId
        val uid = api.currentUserIdForStorage() ?: return
        val generation = mediaRefreshGeneration
        val job = viewModelScope.launch(start = CoroutineStart.LAZY) {
            refreshMediaEntryJob(generation, absoluteIndex, sessionId, uid)
        }
        // Register the job before starting it so its cleanup always finds it.
        mediaRefreshJobs[absoluteIndex] = job
        job.start()
    }

    /**
     * Two passes: newest first it starts refreshes for images that need recovery and may retry, up
     * to four running jobs; then, if no delayed pass is set, it schedules one 5 s later when some
     * image still needs recovery with fewer than three attempts.
     */
    internal fun recoverLoadedMedia() {
        if (
            !observationAttached ||
            api.currentUserIdForStorage() == null ||
            interruptStoreGeneration != CodexInterruptStore.generation
        ) {
            return
        }
        val windowStart = committedStartIndex
        val windowEnd = windowStart + entries.size
        // Keep recovery bookkeeping to the loaded window plus a band of 240
        // entries below it.
        val retainedStart = windowStart - 240
        // A window starting at 1,000 keeps attempt records from 760 up to its end and forgets the
        // rest.
        mediaRecoveryAttempts.keys.retainAll { it in retainedStart until windowEnd }
        val now = System.currentTimeMillis()
        // Scan newest-first until the four refresh slots are taken.
        var offset = entries.size - 1
        while (offset >= 0 && mediaRefreshJobs.size < 4) {
            val entry = entries[offset]
            if (entry.kind == "image") {
                val index = committedStartIndex + offset
                if (CodexMediaRecoveryPolicy.needsRecovery(entry.media, now)) {
                    val previous = mediaRecoveryAttempts[index]
                    if (
                        CodexMediaRecoveryPolicy.mayRetry(
                            attempts = previous?.first ?: 0,
                            attemptedAt = previous?.second,
                            now = now,
                            inFlight = mediaRefreshJobs.containsKey(index),
                        )
                    ) {
                        mediaRecoveryAttempts[index] = ((previous?.first ?: 0) + 1) to now
                        refreshMediaEntry(index)
                    }
                } else {
                    mediaRecoveryAttempts.remove(index)
                }
            }
            offset--
        }
        if (mediaRecoveryJob == null) {
         for (offset in entries.indices) {
            val entry = entries[offset]
            if (entry.kind != "image" || !CodexMediaRecoveryPolicy.needsRecovery(entry.media, now)) {
                continue
            }
            val index = committedStartIndex + offset
            val previous = mediaRecoveryAttempts[index]
            if ((previous?.first ?: 0) >= 3) continue
            val generation = mediaRefreshGeneration
            mediaRecoveryJob = viewModelScope.launch {
                delay(5_000)
                // A cancel-and-bump during the wait makes this delayed pass do nothing.
                if (mediaRefreshGeneration != generation) return@launch
                mediaRecoveryJob = null
                recoverLoadedMedia()
            }
            return
         }
        }
    }

    fun retryImage(blockId: String) {
        // Only ids of the form "e<index>" are handled: "e1042" targets transcript index 1042;
        // other ids are ignored.
        val absoluteIndex = blockId.takeIf { it.startsWith("e") }
            ?.drop(1)
            ?.toIntOrNull() ?: return
        val wasExhausted = mediaRecoveryExhausted(absoluteIndex)
        mediaRecoveryAttempts.remove(absoluteIndex)
        refreshMediaEntry(absoluteIndex, replayIfInFlight = true)
        recoverLoadedMedia()
        if (wasExhausted) {
            // The block was marked exhausted; rebuild so it reflects the
            // reset attempts.
            rebuild()
        }
    }

    internal fun mediaRecoveryExhausted(absoluteIndex: Int): Boolean {
        // Only attached entries are checked; an index outside the window or a non-image is never
        // exhausted.
        val entry = entries.getOrNull(absoluteIndex - committedStartIndex)
        if (entry?.kind != "image") return false
        val attempts = mediaRecoveryAttempts[absoluteIndex]?.first ?: 0
        return CodexMediaRecoveryPolicy.exhausted(
            attempts = attempts,
            inFlight = mediaRefreshJobs.containsKey(absoluteIndex),
            needsRecovery = CodexMediaRecoveryPolicy.needsRecovery(
                entry.media,
                System.currentTimeMillis(),
            ),
        )
    }

    private fun markExhaustedMedia(blocks: List<CodexBlock>): List<CodexBlock> =
        markCodexExhaustedMedia(blocks, ::mediaRecoveryExhausted)

    /**
     * Patches user entries with their question replies, then saves and rebuilds once when any
     * entry changed.
     */
    private fun applyQuestionReplies(replies: CCFrame.QuestionReplies) {
        var changed = false
        replies.items.forEach { patch: CodexQuestionReplyPatch ->
            val entry = committedEntry(patch.index) ?: return@forEach
            // Only patch a user message whose visible text is exactly the
            // joined answers, so a shifted index cannot attach the replies to
            // an unrelated message.
            if (entry.kind != "user_text" ||
                entry.questionReplies == patch.questionReplies ||
                entry.text != patch.questionReplies.joinToString("\n\n") { it.answer }
            ) {
                return@forEach
            }
            // Answers "A" and "B" match only a user entry whose text is "A\n\nB"; replaceCommitted
            // also marks the index dirty.
            replaceCommitted(patch.index, entry.copy(questionReplies = patch.questionReplies))
            changed = true
        }
        if (!changed) return
        entriesVersion++
        persistCache()
        rebuild()
    }

    /**
     * Raises the known count, then lets the append policy choose: open the window from an empty
     * view, read the gap instead, or append. An append may overlap committed entries; only the
     * part past the committed end is added.
     */
    private fun applyAppend(append: CCFrame.TranscriptAppend) {
        lastKnownEntryCount = max(lastKnownEntryCount ?: append.total, append.total)
        watermarkLive = true
        when (
            AgentTranscriptAppendPolicy.action(
                entries.isEmpty(),
                committedEnd,
                append.startIndex,
                append.entries.size,
            )
        ) {
            AgentTranscriptAppendPolicy.Action.ACCEPT_OPEN_WINDOW -> {
                // An empty view opens the frame's window directly; older
                // history is paged in separately.
                val offset = append.startIndex.coerceAtLeast(0)
                committedStartIndex = offset
                entries.clear()
                entries += append.entries.map(::decryptEntry)
                // Save the opened window as the cached page.
                AgentTranscriptCache.saveOlderPage(
                    engine = engine,
                    sessionId = sessionId,
                    page = CCTranscriptSlice(
                        entries = entries.toList(),
                        startIndex = append.startIndex,
                        total = append.total,
                    ),
                )
                entriesVersion++
                total = maxOf(total, append.total)
                _hasOlder.value = CodexOlderPagePresentation.hasOlder(committedStartIndex)
                persistCache()
                rebuild()
                return
            }
            AgentTranscriptAppendPolicy.Action.DROP_GAP -> {
                // Never drop the gap silently: catch up with a read.
                canonicalCursorConfirmed = false
                launchGapCatchUp()
                return
            }
            AgentTranscriptAppendPolicy.Action.APPEND -> Unit
        }

        // The frame may overlap entries already committed; only the suffix
        // past the committed end is appended.
        if (append.startIndex > committedEnd) {
            // A gap between the committed end and this frame: read it instead.
            canonicalCursorConfirmed = false
            launchGapCatchUp()
            return
        }
        val decoded = append.entries.map(::decryptEntry)
        // With committed end 105 and a frame starting at 100 with 8 entries, overlap is 5 and 3
        // entries are appended.
        val overlap = committedEnd - append.startIndex
        val fresh = if (overlap >= decoded.size) emptyList() else decoded.drop(overlap)
        if (fresh.isNotEmpty()) {
            // Committed assistant text replaces the streamed deltas, so the buffers are cleared
            // first.
            if (fresh.any { it.kind == "assistant_text" }) clearStreaming()
            appendCommitted(fresh)
            clearMatchedPending()
            persistCache()
        }
        total = maxOf(total, append.total)
        adoptRecoveredWindow()
        // The cursor counts as confirmed only when the committed end equals this frame's total.
        canonicalCursorConfirmed = committedEnd == append.total
        // Still behind the known total: read the rest.
        if (committedEnd < total) launchGapCatchUp()
        rebuild()
    }

    private fun launchGapCatchUp() {
        // No read is started while history reads are failing with a retry already scheduled, as
        // the policy decides.
        if (!CodexTranscriptSyncPolicy.gapAppendStartsRead(
                failing = historyReadFailing,
                retryScheduled = reconcileRetry != null,
            )
        ) {
            return
        }
        viewModelScope.launch {
            runCatching { reconcile() }
        }
    }

    /**
     * Returns true at once for an empty or "new" session. A caller arriving during a read awaits
     * that read; a full request made then only sets reconcileFullRequested.
     */
    internal suspend fun reconcile(
        forceFull: Boolean = false,
    ): Boolean {
        if (sessionId.isBlank() || sessionId == "new") return true
        // Join the read already in flight; a full request is picked up by it.
        reconcileRead?.let {
            if (forceFull) reconcileFullRequested = true
            return it.await()
        }
        val model = this
        val sessionId = sessionId
        val uid = api.currentUserIdForStorage()
        val followLatest = isPinnedToBottom
        reconcileFollowsLatest = followLatest
        // The lazy deferred is stored in reconcileRead before await starts it, so any caller
        // arriving during the read finds it.
        return viewModelScope.async(start = CoroutineStart.LAZY) {
            reconcileRead(forceFull, sessionId, uid.orEmpty())
        }.also { reconcileRead = it }.await()
    }

    /**
     * Media work is current only while attached and when generation, session, account and store
     * generation all still match.
     */
    internal fun isCurrent(
        generation: Long,
        sessionId: String,
        uid: String?
    ): Boolean = observationAttached &&
            mediaRefreshGeneration == generation &&
            this.sessionId == sessionId &&
            api.currentUserIdForStorage() == uid &&
            interruptStoreGeneration == CodexInterruptStore.generation

    fun requestRefresh() {
        // A user refresh resets the retry state, clears the manual failure and forces a full read.
        if (sessionId.isBlank()) return
        viewModelScope.launch {
            noteHistoryRecoverySignal()
            historyManualRefreshFailed = false
            publishHistoryOpenStatus()
            runCatching { reconcile(forceFull = true) }
        }
    }

    fun onBackground() {
        // Moving the epoch drops interruptible history fetches, and clearing watermarkLive ignores
        // counts seen before backgrounding.
        historyInterruptEpoch += 1
        watermarkLive = false
    }

    fun close() {
        historySignalsJob?.cancel()
        historySignalsJob = null
        reconcileRetry?.cancel()
        reconcileRetry = null
    }

    /**
     * One retry at a time, and only for the current session; the delay comes from the current
     * attempt, and advance raises the attempt for the next delay.
     */
    internal fun scheduleReconcileRetry(target: String, advance: Boolean) {
        if (reconcileRetry != null || target != sessionId) return
        val delayMs = CodexHistoryOpenPolicy.retryDelayMs(reconcileRetryAttempt)
        if (advance) reconcileRetryAttempt += 1
        launchHistoryRetry(target, delayMs)
    }

    internal fun launchHistoryRetry(target: String, delayMs: Long) {
        reconcileRetry?.cancel()
        reconcileRetry = viewModelScope.launch {
            historyRetry(delayMs, target)
        }
    }

    /**
     * Hydration failures are swallowed, but the pending flag is cleared only when the coroutine is
     * still active, so a cancelled attempt is tried again next time.
     */
    internal suspend fun recoverHistoryKeyIfPending(target: String) {
        if (!historyKeyRecoveryPending || sessionId != target) return
        try {
            e2eKeyStore.hydrateSessionKeys(api, engine, listOf(target))
        } catch (c: CancellationException) {
            throw c
        } catch (_: Exception) {
        }
        currentCoroutineContext().ensureActive()
        historyKeyRecoveryPending = false
    }

    internal fun retryHistoryNow() {
        if (sessionId.isBlank() || sessionId == "new") return
        noteHistoryRecoverySignal()
        // The policy decides whether a pending retry is replaced by an
        // immediate one.
        if (CodexHistoryOpenPolicy.retryNow(reconcileRetry != null)) {
            launchHistoryRetry(sessionId, 0)
        }
    }

    private fun noteHistoryRecoverySignal() {
        // Any recovery signal restarts the retry backoff from the first attempt.
        reconcileRetryAttempt = 0
        historyOpen = CodexHistoryOpenPolicy.onRecoverySignal(historyOpen)
    }

    /**
     * Returns whether the caller should try key recovery. Results for another session are ignored;
     * an E2E failure while recovery is pending returns true without recording.
     */
    internal fun noteHistoryResult(target: String, failure: CodexHistoryFailure?): Boolean {
        if (target != sessionId) return false
        if (failure == CodexHistoryFailure.E2E && historyKeyRecoveryPending) return true
        val mayRecoverKey = CodexHistoryOpenPolicy.needsKeyRecovery(historyOpen, failure)
        historyOpen = CodexHistoryOpenPolicy.record(
            historyOpen, failure, failure == null && entries.isEmpty() && total == 0
        )
        if (failure == null) historyManualRefreshFailed = false
        publishHistoryOpenStatus()
        return mayRecoverKey
    }

    /**
     * The empty heuristic holds when neither entries nor blocks exist. Loading clears the status;
     * None keeps only a status written by other code; each other outcome shows its copy.
     */
    internal fun publishHistoryOpenStatus() {
        if (sessionId.isBlank() || sessionId == "new") return
        val emptyHeuristic = entries.isEmpty() && _blocks.value.isEmpty()
        val status = CodexHistoryOpenPolicy.status(
            historyOpen, emptyHeuristic, isWorkingTurn, pending.isNotEmpty(),
            historyMacConfirmedOffline, phoneOnline, historyManualRefreshFailed
        )
        _attaching.value = status == CodexHistoryOpenStatus.Loading
        _transcriptStatus.value = when (status) {
            CodexHistoryOpenStatus.Loading -> null
            CodexHistoryOpenStatus.None -> when {
                emptyHeuristic -> ""
                _sourceMissing.value -> L10n.codexTranscriptSourceMissing
                else -> _transcriptStatus.value?.takeIf { it.isNotEmpty() && it !in historyOpenCopies }
            }
            CodexHistoryOpenStatus.NotResponding -> L10n.codexTranscriptNotResponding
            CodexHistoryOpenStatus.MacOffline -> L10n.codexTranscriptMacOffline
            CodexHistoryOpenStatus.PhoneOffline -> L10n.codexTranscriptPhoneOffline
            CodexHistoryOpenStatus.Unreadable -> L10n.codexTranscriptUnreadable
            CodexHistoryOpenStatus.Empty -> L10n.codexTranscriptEmpty
            CodexHistoryOpenStatus.Missing -> L10n.codexTranscriptSourceMissing
        }
    }

    /** Watches Mac presence and phone connectivity as history recovery signals. */
    private fun startHistorySignals() {
        // Restarts both collectors under one parent job, so close or detach cancels them together.
        historySignalsJob?.cancel()
        historySignalsJob = viewModelScope.launch {
            launch { collectNetworkState() }
            launch { collectNetworkAvailable() }
        }
    }

    /** Records Mac presence and retries history at once when the Mac comes
     *  back online. */
    fun noteMacPresence(cloudOnline: Boolean?) {
        // Only an offline-to-online edge triggers an immediate history retry; unknown presence
        // clears the offline mark.
        val edge = CodexHistoryOpenPolicy.macCameOnline(historyMacConfirmedOffline, cloudOnline)
        historyMacConfirmedOffline = cloudOnline == false
        publishHistoryOpenStatus()
        if (edge) retryHistoryNow()
    }

    // Reads the server transcript (a full window or the forward tail) and merges it into the
    // local entries; restarts with a full read when the held records were rewritten.
    // Returns whether the local copy reached the server total or moved forward.
    suspend fun reconcileLocked(forceFull: Boolean): Boolean {
        // The hold is tied to this coroutine's Job; releaseGapRead from the same Job ends it.
        holdForGapRead()
        // Captured before reading, so PushReadEvidence.fetched reports the state as of this read
        // once the copy reaches the total.
        val snapshot = PushReadEvidence.capture("codex", sessionId)
        val startCommittedEnd = getCommittedEnd()
        // Forward end at start, counting the staged pages when the stage starts at the committed
        // end; used to tell whether only the stage advanced.
        val startForwardEnd = forwardStage.endIndex.takeIf { forwardStage.fromIndex == getCommittedEnd() }
            ?: getCommittedEnd()
        val owner = api.currentUserIdForStorage()
        val id = sessionId
        // readPage rejects the page if this revision moved while reading.
        val context = questionContextRevision
        val olderScope = historyScope()
        val forwardScope = "$olderScope|forward"
        // A forced read, an empty window or an unanchored one takes the newest 240 entries through
        // a tail read from index 0.
        if (forceFull || entries.isEmpty() || !anchored) {
            latestWindowPrevious = null
            readPage(
                transferKey = forwardScope,
                revision = context,
                targetSessionId = id,
                userId = owner,
                interactive = false
            ) { budget ->
                api.getCCTranscriptSlice(
                    sessionId = sessionId,
                    fromIndex = 0,
                    engine = engine,
                    limit = 240,
                    preferTail = true,
                    maxBytes = budget
                )
            }.also { fresh ->
                catchUpWindow.observe(fresh.total)
                // A page with no entries while the server has some makes no progress: the held
                // window stays and false is returned.
                if (fresh.entries.isEmpty() && fresh.total != 0 && entries.isNotEmpty()) {
                    canonicalCursorConfirmed = false
                    refreshOlderPageStatus()
                    return false
                }
                if (fresh.entries.isEmpty() && fresh.total != 0) {
                    canonicalCursorConfirmed = false
                    return false
                }
                val decryptedEntries = fresh.entries.map { decryptEntry(it) }
                val changedHeldRecords = heldRecordsChanged(
                    CCTranscriptSlice(
                        entries = decryptedEntries,
                        startIndex = fresh.startIndex,
                        total = fresh.total
                    )
                )
                if (changedHeldRecords) settledCanonicalUserIndexes.clear()
                // && binds before ||, so this holds for a forced read of an anchored window or for
                // any rewrite of held records.
                if (anchored && forceFull || changedHeldRecords) {
                    questionContextRevision += 1
                    archiveDirty.clear()
                    AgentTranscriptCache.invalidateOlderPages(engine, sessionId)
                    _contextQuestion.value = null
                }
                if (fresh.total == 0) _contextQuestion.value = null
                entries.clear()
                // The fresh window is also saved as an older-page cache entry.
                AgentTranscriptCache.saveOlderPage(
                    engine = engine,
                    sessionId = sessionId,
                    page = CCTranscriptSlice(
                        entries = decryptedEntries,
                        startIndex = fresh.startIndex,
                        total = fresh.total
                    )
                )
                entries.addAll(decryptedEntries)
                clearStreaming()
                entriesVersion += 1
                committedStartIndex = fresh.startIndex.coerceAtLeast(0)
                setDetachedTail(null)
                localOlderMissingAt = null
                total = fresh.total
                adoptRecoveredWindow()
                anchored = true
            }
        } else {
            // prepare ties the stage to this scope and the committed end.
            forwardStage.prepare(forwardScope, getCommittedEnd())
            // Without a catch-up target the read starts one before the committed end: a window 480
            // to 500 reads from 499, while an empty window at 500 reads from 500.
            val requestedStart = when {
                forwardStage.target != null -> forwardStage.endIndex
                catchUpWindow.target == null -> (getCommittedEnd() - 1).coerceAtLeast(committedStartIndex)
                else -> getCommittedEnd()
            }
            // The view follows the latest window only when pinned with no detached tail.
            val pinnedLive = isPinnedToBottom && detachedTail == null
            val latest = if (
                pinnedLive &&
                catchUpWindow.target == null &&
                CodexTranscriptSyncPolicy.prefersLatestRead(watermarkLive, getCommittedEnd(), lastKnownEntryCount)
            ) readPage(
                transferKey = forwardScope,
                revision = context,
                targetSessionId = id,
                userId = owner,
                interactive = false
            ) { budget ->
                api.getCCTranscriptSlice(
                    sessionId = sessionId,
                    engine = engine,
                    limit = 240,
                    preferTail = true,
                    maxBytes = budget
                )
            } else null
            // The latest slice is used only when the policy accepts its range against the
            // committed end; otherwise a forward read replaces it.
            val fresh = if (latest != null && CodexTranscriptSyncPolicy.acceptsLatestSlice(
                    start = latest.startIndex,
                    count = latest.entries.size,
                    total = latest.total,
                    currentEnd = getCommittedEnd(),
                    following = pinnedLive
                )
            ) {
                latest
            } else {
                // After a cache paint, an unpinned view reads the forward gap as an interactive
                // transfer.
                val cacheHandoff = restoredCachedPaper && !pinnedLive
                readPage(
                    transferKey = forwardScope,
                    revision = context,
                    targetSessionId = id,
                    userId = owner,
                    interactive = cacheHandoff
                ) { budget ->
                    api.getCCTranscriptSlice(
                        sessionId = sessionId,
                        fromIndex = requestedStart,
                        engine = engine,
                        limit = catchUpWindow.requestCount(requestedStart, 240),
                        maxBytes = budget
                    )
                }
            }
            val freshEntries = fresh.entries.map { decryptEntry(it) }
            // Held records no longer match the server, so the forward state is dropped and a full
            // read starts over.
            if (heldRecordsChanged(fresh.copy(entries = freshEntries))) {
                catchUpWindow.reset()
                forwardStage.clear()
                lastKnownEntryCount = null
                return reconcileLocked(true)
            }
            catchUpWindow.observe(fresh.total)
            // An empty page below the server total makes no progress, so false is returned and the
            // caller may retry.
            if (fresh.entries.isEmpty() && fresh.total > maxOf(getCommittedEnd(), forwardStage.endIndex)) return false
            if (fresh === latest) forwardStage.clear()
            // A latest slice starting past the committed end replaces the window: the old one is
            // saved and backed up in latestWindowPrevious, and the new window's range is marked
            // dirty.
            if (
                fresh.startIndex > getCommittedEnd() &&
                fresh === latest &&
                isPinnedToBottom &&
                detachedTail == null
            ) {
                persistCache()
                latestWindowPrevious = latestWindowPrevious ?: CCTranscriptSlice(
                    entries = entries.toList(),
                    startIndex = committedStartIndex,
                    total = total
                )
                questionContextRevision += 1
                entries.clear()
                entries.addAll(freshEntries)
                clearStreaming()
                entriesVersion += 1
                committedStartIndex = fresh.startIndex
                markHeldWindowDirty()
                _contextQuestion.value = null
            } else if (fresh === latest) {
                // Latest slice overlapping the end: only the part past the committed end is
                // appended, as in applyAppend.
                val delta = (getCommittedEnd() - fresh.startIndex).let { offset ->
                    if (offset >= fresh.entries.size) emptyList()
                    else freshEntries.drop(offset)
                }
                if (delta.any { it.kind == "assistant_text" }) clearStreaming()
                appendCommitted(delta)
            } else when (
                forwardStage.receive(freshEntries, fresh.startIndex, fresh.total)
            ) {
                // Forward pages are appended only once the stage is complete; an invalid range or
                // rewrite forces a full read.
                CodexForwardStage.Receipt.NoProgress -> return false
                CodexForwardStage.Receipt.Accepted -> if (forwardStage.isComplete) {
                    val delta = forwardStage.take()
                    if (delta.any { it.kind == "assistant_text" }) clearStreaming()
                    appendCommitted(delta)
                }
                CodexForwardStage.Receipt.InvalidRange -> {
                    canonicalCursorConfirmed = false
                    catchUpWindow.reset()
                    forwardStage.clear()
                    return reconcileLocked(true)
                }
                CodexForwardStage.Receipt.Rewritten -> {
                    canonicalCursorConfirmed = false
                    catchUpWindow.reset()
                    forwardStage.clear()
                    lastKnownEntryCount = null
                    return reconcileLocked(true)
                }
            }
            total = fresh.total
            adoptRecoveredWindow()
        }
        // The known count never drops below the accepted total.
        lastKnownEntryCount = max(lastKnownEntryCount ?: total, total)
        watermarkLive = true
        clearSourceMissing()
        // The cursor is confirmed only when the committed end reached the total.
        canonicalCursorConfirmed = getCommittedEnd() == total
        clearMatchedPending()
        if (_syncState.value != CodexSyncState.Interrupted) {
            _syncState.value = CodexSyncState.Live
        }
        rebuild()
        if (entries.isNotEmpty() && getCommittedEnd() >= total) {
            PushReadEvidence.fetched(snapshot)
        }
        persistCache()
        val endOnlyAdvanced = (forwardStage.endIndex.takeIf { forwardStage.fromIndex == getCommittedEnd() }
            ?: getCommittedEnd()) > startForwardEnd
        // True when at or past the total, when the committed end moved, or when only the staged
        // forward end moved.
        return getCommittedEnd() >= total ||
            getCommittedEnd() > startCommittedEnd ||
            endOnlyAdvanced
    }

    // Rejects a page read once the revision, session, account or store generation has moved on.
    private fun checkReadScope(revision: Int, targetSessionId: String, userId: String?) {
        // A revision change is thrown as an error, while a session, account or store generation
        // change is thrown as a cancellation.
        if (revision != questionContextRevision) {
            throw IllegalStateException("History source replaced")
        }
        if (targetSessionId != sessionId ||
            userId != api.currentUserIdForStorage() ||
            interruptStoreGeneration != CodexInterruptStore.generation
        ) {
            throw CancellationException("History scope changed")
        }
    }

    /**
     * Gets a byte budget from the transfer policy, runs the fetch with it, and reports size and
     * duration back for later budgets. On a fetch error the scope is checked first, so a stale
     * read surfaces as a scope exception before the transfer is counted as failed.
     */
    private suspend fun readPage(
        transferKey: String,
        revision: Int,
        targetSessionId: String,
        userId: String?,
        interactive: Boolean,
        fetch: suspend (Int) -> CCTranscriptSlice,
    ): CCTranscriptSlice {
        val startedAt = historyClock()
        val responseByteBudget = forwardHistoryTransfer.budget(transferKey, startedAt, interactive)
        val slice = try {
            fetch(responseByteBudget)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            currentCoroutineContext().ensureActive()
            checkReadScope(revision, targetSessionId, userId)
            forwardHistoryTransfer.failed(transferKey)
            throw error
        }
        currentCoroutineContext().ensureActive()
        checkReadScope(revision, targetSessionId, userId)
        // A not-found slice that means the transcript is gone becomes CodexSourceMissingException.
        if (notFoundIsMissing(slice)) {
            throw CodexSourceMissingException()
        }
        val finishedAt = historyClock()
        forwardHistoryTransfer.received(
            transferKey,
            responseByteBudget,
            slice.responseBytes,
            finishedAt - startedAt,
            finishedAt,
        )
        return slice
    }

    private fun adoptRecoveredWindow() {
        // Recomputes whether older pages exist from the committed start and refreshes the
        // older-page status.
        _hasOlder.value = CodexOlderPagePresentation.hasOlder(committedStartIndex)
        refreshOlderPageStatus()
    }

    private fun historyScope(): String {
        // Changes with generation, account, source device, session or revision, so reads keyed by
        // it never mix across them.
        return "${CodexInterruptStore.generation}|${api.currentUserIdForStorage()}|${sourceDeviceId}|${sessionId}|$questionContextRevision"
    }

    /**
     * Monotonic seconds for transfer timing, unaffected by wall-clock changes.
     */
    private fun historyClock(): Double = System.nanoTime() / 1e9

    /**
     * Serves an older page from the local cache first, else reads it from the server with a budget
     * from olderPageBudget, which is told of each success or failure; a scope change during the
     * read cancels it.
     */
    private suspend fun readEarlierSlice(before: Int): CCTranscriptSlice {
        if (interruptStoreGeneration != CodexInterruptStore.generation) {
            throw CancellationException("History account retired")
        }
        val targetSessionId = sessionId
        val scope = historyScope()
        return olderReads.read("$scope|$before") {
            val cached = withContext(Dispatchers.IO) {
                AgentTranscriptCache.loadEarlier(engine, targetSessionId, before, 240)
            }
            currentCoroutineContext().ensureActive()
            if (historyScope() != scope) {
                throw CancellationException("History scope changed")
            }
            // A cached page returns from the pool block without touching the network.
            cached?.let { return@read it }
            val responseByteBudget = olderPageBudget.bytes(scope)
            val request = AgentTranscriptWindowPolicy.olderPage(before, 240)
            try {
                val slice = api.getCCTranscriptSlice(
                    sessionId = targetSessionId,
                    fromIndex = request.fromIndex,
                    engine = engine,
                    limit = request.limit,
                    maxBytes = responseByteBudget,
                )
                currentCoroutineContext().ensureActive()
                if (historyScope() != scope) {
                    throw CancellationException("History scope changed")
                }
                olderPageBudget.succeeded(scope)
                if (slice.notFound) {
                    throw CodexSourceMissingException()
                }
                val decryptedSlice = slice.copy(entries = slice.entries.map { decryptEntry(it) })
                decryptedSlice
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                olderPageBudget.failed(scope)
                throw error
            }
        }
    }

    /**
     * Reads the page before the committed start and caches it, but only if scope and start are
     * unchanged and the page is contiguous with the start.
     */
    suspend fun prefetchEarlier() {
        val start = committedStartIndex
        val scope = historyScope()
        val targetSessionId = sessionId
        if (!_hasOlder.value || start <= 0) return
        try {
            val slice = readEarlierSlice(before = start)
            currentCoroutineContext().ensureActive()
            if (historyScope() == scope &&
                committedStartIndex == start &&
                slice.total >= start &&
                TranscriptHistoryTransferPolicy.contiguous(start, slice.startIndex, slice.entries.size)
            ) {
                AgentTranscriptCache.saveOlderPage(
                    engine = engine,
                    sessionId = targetSessionId,
                    page = slice,
                )
            }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // Prefetch is best effort; a failed older-page read is ignored.
        }
    }

    /**
     * Finds the last user entry before boundary: first in the archive, then by up to eight tail
     * probes sized in user turns, then by walking older pages back towards index 0. Any scope
     * change cancels the search.
     */
    suspend fun previousQuestionContext(boundary: Int): CodexBlock? {
        val target = sessionId
        val user = api.currentUserIdForStorage()
        val revision = questionContextRevision
        val archived = archivedQuestionBefore(target, boundary)
        checkQuestionScope(target, boundary, user, revision)
        if (archived.found) return archived.block
        // User turns already shown at or after the boundary set how many tail turns the first
        // probe asks for.
        val knownUserTurns = _blocks.value.count {
            it.kind == CodexBlockKind.User &&
                (it.historyRange?.let { range -> range.first >= boundary } == true)
        }
        var previousUserTailTurns: Int? = null
        var nextUserTailTurns = AgentTranscriptWindowPolicy.previousUserTurns(knownUserTurns)
        val anchor = boundary
        var attempts = 0
        // Probe tail windows of growing size before falling back to walking pages.
        while (attempts < 8) {
            checkQuestionScope(target, anchor, user, revision)
            val slice = api.getCCTranscriptSlice(
                sessionId = target,
                engine = engine,
                tailTurns = nextUserTailTurns,
                limit = 1,
            )
            checkQuestionScope(target, anchor, user, revision)
            val decrypted = slice.entries.firstOrNull()?.let { decryptEntry(it) }
            when (
                val step = AgentTranscriptWindowPolicy.previousUserStep(
                    boundary = anchor,
                    turns = nextUserTailTurns,
                    probe = attempts,
                    startIndex = if (decrypted == null) null else slice.startIndex,
                    previousStart = previousUserTailTurns,
                    isUser = decrypted?.kind == "user_text",
                )
            ) {
                is AgentTranscriptWindowPolicy.PreviousUserStep.Found -> return CodexBlock(
                    id = codexCommittedBlockId(step.index),
                    kind = CodexBlockKind.User,
                    text = decrypted?.text.orEmpty(),
                )
                AgentTranscriptWindowPolicy.PreviousUserStep.None -> return null
                is AgentTranscriptWindowPolicy.PreviousUserStep.Next -> {
                    // The previous probe's start index is fed to the next step.
                    previousUserTailTurns = slice.startIndex
                    nextUserTailTurns = step.turns
                    attempts++
                }
                AgentTranscriptWindowPolicy.PreviousUserStep.PageWalk -> break
            }
        }
        var pageBefore = boundary
        while (pageBefore > 0) {
            checkQuestionScope(target, boundary, user, revision)
            val page = readEarlierSlice(pageBefore)
            checkQuestionScope(target, boundary, user, revision)
            // Only entries before the boundary are kept: a page starting at 200 with boundary 260
            // keeps 60.
            val entries = page.entries.take((pageBefore - page.startIndex).coerceAtLeast(0))
            // The kept page must end exactly at the current boundary, or the walk fails instead of
            // skipping entries.
            check(
                page.startIndex >= 0 &&
                    page.startIndex < pageBefore &&
                    page.startIndex + entries.size == pageBefore,
            ) { "Non-contiguous question history" }
            AgentTranscriptCache.saveOlderPage(
                engine = engine,
                sessionId = target,
                page = CCTranscriptSlice(
                    entries = entries,
                    startIndex = page.startIndex,
                    total = page.total,
                ),
            )
            val userLocalIndex = entries.indexOfLast { it.kind == "user_text" }
            if (userLocalIndex >= 0) return CodexBlock(
                id = codexCommittedBlockId(page.startIndex + userLocalIndex),
                kind = CodexBlockKind.User,
                text = entries[userLocalIndex].text.orEmpty(),
            )
            pageBefore = page.startIndex
        }
        return null
    }

    /**
     * committedStartIndex must still equal the boundary, so any window shift abandons the search.
     */
    private suspend fun checkQuestionScope(
        target: String,
        boundary: Int,
        user: String?,
        revision: Int,
    ) {
        currentCoroutineContext().ensureActive()
        if (
            sessionId != target ||
            committedStartIndex != boundary ||
            api.currentUserIdForStorage() != user ||
            questionContextRevision != revision ||
            interruptStoreGeneration != CodexInterruptStore.generation
        ) throw CancellationException("Question scope changed")
    }

    suspend fun loadHistoryPage(): Boolean {
        val before = committedStartIndex
        // Returns true only when the committed start moved back.
        loadEarlier()
        // True only when the committed boundary moved back to an older slice.
        return committedStartIndex < before
    }

    suspend fun loadEarlier(): Int {
        // Waits for a window job so prepending cannot interleave with a local window edit.
        windowJob?.join()
        return loadEarlierLocked()
    }

    /**
     * Runs under reconcileMutex and returns the number of blocks added, zero when nothing was
     * attached.
     */
    private suspend fun loadEarlierLocked(): Int = reconcileMutex.withLock {
        if (
            !_hasOlder.value ||
            _loadingOlder.value ||
            committedStartIndex <= 0
        ) {
            return@withLock 0
        }

        _loadingOlder.value = true
        _olderPageFailed.value = false
        val before = committedStartIndex
        val scope = historyScope()
        var addedBlocks = 0
        try {
            val stableSessionId = sessionId
            val stableSourceUserId = api.currentUserIdForStorage()
            val stableQuestionContextRevision = questionContextRevision
            refreshOlderPageStatus()
            val slice = readEarlierSlice(before)
            currentCoroutineContext().ensureActive()
            // Drop the page if the context changed while it was being read.
            if (
                stableQuestionContextRevision != questionContextRevision ||
                historyScope() != scope
            ) {
                return@withLock 0
            }
            if (
                committedStartIndex != before ||
                stableSessionId != sessionId ||
                stableSourceUserId != api.currentUserIdForStorage()
            ) {
                return@withLock 0
            }
            // Only entries before the boundary are used: a page starting at 180 for boundary 240
            // keeps 60 entries, 180 to 239.
            val olderEntries = slice.entries.take(maxOf(before - slice.startIndex, 0))
            // A page that reports a smaller total than the boundary or does not end at it is
            // treated as a failed page.
            if (
                slice.total < before ||
                !TranscriptHistoryTransferPolicy.contiguous(before, slice.startIndex, olderEntries.size)
            ) {
                _olderPageFailed.value = true
                return@withLock 0
            }

            val committedOlder = CCTranscriptSlice(
                entries = olderEntries,
                startIndex = slice.startIndex,
                total = slice.total,
            )
            AgentTranscriptCache.saveOlderPage(
                engine = engine,
                sessionId = stableSessionId,
                page = committedOlder,
            )
            val blocksBefore = _blocks.value.size
            entries.addAll(0, olderEntries)
            entriesVersion++
            committedStartIndex = maxOf(slice.startIndex, 0)
            localOlderMissingAt = null
            _hasOlder.value = CodexOlderPagePresentation.hasOlder(
                committedStart = committedStartIndex,
            )
            _olderPageFailed.value = false
            rebuild()
            persistCache()
            recoverLoadedMedia()
            // Blocks added are counted after rebuild, never below zero.
            addedBlocks = maxOf(_blocks.value.size - blocksBefore, 0)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // A failure is shown only when scope and boundary are unchanged; a missing source
            // marks the whole session missing.
            if (
                historyScope() == scope &&
                committedStartIndex == before
            ) {
                when (error) {
                    is CodexSourceMissingException -> markSourceMissing()
                    else -> _olderPageFailed.value = true
                }
            }
        } finally {
            _loadingOlder.value = false
            refreshOlderPageStatus()
        }
        addedBlocks
    }

    /**
     * Marks the whole attached range dirty so the next save carries it.
     */
    private fun markHeldWindowDirty() {
        if (entries.isEmpty()) return
        val start = committedStartIndex
        archiveDirty.mark(start until start + entries.size)
    }

    /**
     * Keeps the published detached flag in step with the field.
     */
    private fun setDetachedTail(value: DetachedTail?) {
        detachedTail = value
        _windowDetached.value = value != null
    }

    /**
     * Looks in the attached window, then in the detached tail; indexes in the gap between them
     * return null.
     */
    private fun committedEntry(at: Int): CCEntry? {
        if (at >= committedStartIndex) entries.getOrNull(at - committedStartIndex)?.let { return it }
        val tail = detachedTail ?: return null
        return if (at >= tail.start) tail.entries.getOrNull(at - tail.start) else null
    }

    /**
     * Writes into the attached window or the detached tail, whichever holds the index, and marks
     * that index dirty even when neither holds it.
     */
    private fun replaceCommitted(at: Int, entry: CCEntry) {
        val heldIndex = at - committedStartIndex
        if (heldIndex in entries.indices) {
            entries[heldIndex] = entry
        } else {
            detachedTail?.let { tail ->
                val tailIndex = at - tail.start
                if (tailIndex in tail.entries.indices) tail.entries[at - tail.start] = entry
            }
        }
        archiveDirty.mark(at..at)
    }

    /**
     * The attached window and, when present, the detached tail, each as a slice with the current
     * total.
     */
    private fun heldRuns(): List<CCTranscriptSlice> = listOfNotNull(
        CCTranscriptSlice(entries.toList(), committedStartIndex, total),
        detachedTail?.let { CCTranscriptSlice(it.entries.toList(), it.start, total) },
    )

    /**
     * True when the incoming slice disagrees with either held run, as the sync policy judges.
     */
    private fun heldRecordsChanged(incoming: CCTranscriptSlice): Boolean =
        heldRuns().any { held -> CodexTranscriptSyncPolicy.cachedWindowChanged(cached = held, incoming = incoming) }

    /**
     * While detached, new entries go to the tail and the attached window stays; the tail is capped
     * at 512 by saving the cache and dropping its oldest. With 500 held and 20 new, 8 are dropped
     * and the tail start moves forward by 8.
     */
    private fun appendCommitted(fresh: List<CCEntry>) {
        if (fresh.isEmpty()) return
        val start = committedEnd
        archiveDirty.mark(start until start + fresh.size)
        detachedTail?.let { tail ->
            tail.entries.addAll(fresh)
            // The detached tail keeps at most 512 entries; older ones are persisted first.
            val excess = tail.entries.size - 512
            if (excess > 0) {
                persistCache()
                tail.dropFirst(excess)
            }
            return
        }
        entries.addAll(fresh)
        entriesVersion++
    }

    private fun flushArchive() {
        // Saves only when some range is dirty.
        if (!archiveDirty.isEmpty) persistCache()
    }

    /**
     * The job is lazy so windowJob is set before its body runs; isCurrent re-checks revision,
     * session, account and generation against launch. Completion clears windowJob only if it still
     * refers to this job.
     */
    private fun launchWindowRead(block: suspend (() -> Boolean) -> Unit) {
        val stableSession = sessionId
        val stableUser = api.currentUserIdForStorage()
        val stableRevision = questionContextRevision
        val genAtLaunch = CodexInterruptStore.generation
        val job = viewModelScope.launch(start = CoroutineStart.LAZY) {
            block {
                stableRevision == questionContextRevision &&
                    sessionId == stableSession &&
                    api.currentUserIdForStorage() == stableUser &&
                    CodexInterruptStore.generation == genAtLaunch
            }
        }
        windowJob = job
        job.invokeOnCompletion { if (windowJob === job) windowJob = null }
        job.start()
    }

    /**
     * Bumps the version, recomputes older-page presence and rebuilds after a window edit.
     */
    private fun publishWindow() {
        entriesVersion++
        _hasOlder.value = CodexOlderPagePresentation.hasOlder(
            committedStart = committedStartIndex,
        )
        rebuild()
    }

    /** Prepend the older local range, moving the committed start with it. */
    fun attachOlderLocal() {
        // The local page must end exactly at the current start: for start 500, a page from 260
        // with 240 entries fits; any other result marks 500 as missing.
        if (!canAttachOlderLocal) return
        val originalStart = committedStartIndex
        val sessionId = sessionId
        launchWindowRead { isCurrent ->
            val slice = withContext(Dispatchers.IO) {
                loadOlderPage(sessionId, originalStart)
            }
            if (!isCurrent() || committedStartIndex != originalStart || _loadingOlder.value) return@launchWindowRead
            val newStart = slice?.startIndex ?: -1
            if (slice == null || newStart >= originalStart || slice.entries.size + newStart != originalStart) {
                localOlderMissingAt = originalStart
                return@launchWindowRead
            }
            entries.addAll(0, slice.entries)
            committedStartIndex = newStart
            publishWindow()
        }
    }

    /** Attach the detached tail, first reading the local gap before it if there is one. */
    fun attachNewerLocal() {
        // If the window reaches the tail, the non-overlapping part is appended at once: end 300
        // with tail 290 to 340 appends 300 to 339. Otherwise up to 240 local entries are read, and
        // a missing page jumps to the latest window.
        val tail = detachedTail
        if (tail == null || windowJob != null) return
        val end = committedStartIndex + entries.size
        if (end >= tail.start) {
            val drop = minOf(tail.entries.size, end - tail.start)
            entries.addAll(tail.entries.subList(drop, tail.entries.size))
            setDetachedTail(null)
            publishWindow()
            return
        }
        val endLimit = minOf(end + 240, tail.start)
        val sessionId = sessionId
        launchWindowRead { isCurrent ->
            val slice = withContext(Dispatchers.IO) {
                loadNewerPage(sessionId, end, endLimit)
            }
            // The read is dropped if the window end moved or the tail went away meanwhile.
            if (!isCurrent() || committedStartIndex + entries.size != end || detachedTail == null) return@launchWindowRead
            if (slice == null) {
                reanchorToLatest()
                return@launchWindowRead
            }
            entries.addAll(slice.entries)
            publishWindow()
        }
    }

    /**
     * Removes entries before index from the attached window; ignored when unanchored, out of
     * range, or while another window operation runs.
     */
    fun unloadWindowHead(index: Int) {
        val start = committedStartIndex
        val end = start + entries.size
        if (!anchored || index <= start || index >= end || _loadingOlder.value || windowJob != null) return
        flushArchive()
        entries.subList(0, index - start).clear()
        committedStartIndex = index
        localOlderMissingAt = null
        publishWindow()
    }

    /**
     * Allowed only when not pinned and the window does not pass the confirmed end. The first
     * unload keeps up to 512 newest entries as the tail: window 0 to 1,000 cut at 400 keeps tail
     * 488 to 999 and attaches 0 to 399.
     */
    fun unloadWindowTail(index: Int) {
        val start = committedStartIndex
        val currentEnd = start + entries.size
        if (!anchored || isPinnedToBottom || index <= start || index >= currentEnd || currentEnd > confirmedEnd || windowJob != null) return
        flushArchive()
        if (detachedTail == null) {
            val retained = minOf(currentEnd - index, 512)
            val sliceStart = currentEnd - retained
            setDetachedTail(DetachedTail(sliceStart, entries.subList(entries.size - retained, entries.size).toMutableList()))
        }
        entries.subList(index - start, entries.size).clear()
        publishWindow()
    }

    /**
     * Swaps the detached tail back in as the attached window and counts the re-anchor; false when
     * no tail is detached.
     */
    fun reanchorToLatest(): Boolean {
        val tail = detachedTail ?: return false
        windowJob?.cancel()
        windowJob = null
        flushArchive()
        entries.clear()
        entries.addAll(tail.entries)
        committedStartIndex = tail.start
        setDetachedTail(null)
        localOlderMissingAt = null
        publishWindow()
        _latestReanchors.value += 1
        return true
    }

    /** Re-centres the window on the local page around [index]; false if unavailable or stale. */
    suspend fun locateWindow(index: Int): Boolean {
        if (!anchored || index < 0) return false
        val requestSessionId = sessionId
        val requestUserId = api.currentUserIdForStorage()
        val requestRevision = questionContextRevision
        windowJob?.cancel()
        windowJob = null
        val slice = withContext(Dispatchers.IO) {
            aroundWindow(requestSessionId, index)
        } ?: return false
        if (
            sessionId != requestSessionId ||
            api.currentUserIdForStorage() != requestUserId ||
            questionContextRevision != requestRevision
        ) return false
        flushArchive()
        val sliceStart = slice.startIndex
        val sliceEnd = sliceStart + slice.entries.size
        // Confirmed end before any tail changes, used to cut the page and decide on a tail.
        val confirmedTotal = confirmedEnd
        // If the located page ends before the confirmed end, the newest entries are kept as a
        // detached tail, and any part of the tail overlapping the page is dropped from its head.
        if (sliceEnd < confirmedTotal) {
            if (detachedTail == null) {
                val retained = minOf(entries.size, 512)
                val start = committedStartIndex + entries.size - retained
                setDetachedTail(DetachedTail(start, entries.subList(entries.size - retained, entries.size).toMutableList()))
            }
            detachedTail?.let { tail ->
                if (tail.start < sliceEnd) tail.dropFirst(sliceEnd - tail.start)
                if (tail.entries.isEmpty()) setDetachedTail(null)
            }
        } else {
            setDetachedTail(null)
        }
        entries.clear()
        // A page past the confirmed end is cut at it: a page 900 to 1,000 with confirmed end 950
        // keeps 50 entries.
        val suffixDrop = if (sliceEnd > confirmedTotal) confirmedTotal - sliceStart else slice.entries.size
        entries.addAll(slice.entries.take(suffixDrop))
        committedStartIndex = sliceStart
        localOlderMissingAt = null
        publishWindow()
        return true
    }

    private suspend fun archivedQuestionBefore(entityId: String, endIndex: Int): ArchivedQuestion {
        // A boundary at or below zero has nothing before it, so the answer is settled without
        // reading.
        if (endIndex <= 0) return ArchivedQuestion(found = true, block = null)
        return withContext(Dispatchers.IO) { scanArchivedQuestion(entityId, endIndex) }
    }

    /**
     * Keeps only keepFrom to keepTo, clamped to the window and the confirmed end; entries cut from
     * the end become the detached tail if none exists, up to 512.
     */
    fun shrinkWindow(keepFrom: Int, keepTo: Int) {
        val start = committedStartIndex
        val end = committedStartIndex + entries.size
        val effectiveStart = keepFrom.coerceAtLeast(start)
        val effectiveEnd = keepTo.coerceAtMost(end).coerceAtMost(confirmedEnd)
        if (!anchored || effectiveStart >= effectiveEnd || (effectiveStart == start && effectiveEnd == end)) return
        windowJob?.cancel()
        windowJob = null
        flushArchive()
        if (effectiveEnd < end) {
            if (detachedTail == null) {
                val retained = minOf(end - effectiveEnd, 512)
                setDetachedTail(DetachedTail(end - retained, entries.subList(entries.size - retained, entries.size).toMutableList()))
            }
            entries.subList(effectiveEnd - start, entries.size).clear()
        }
        if (effectiveStart > start) {
            entries.subList(0, effectiveStart - start).clear()
            committedStartIndex = effectiveStart
            localOlderMissingAt = null
        }
        publishWindow()
    }

    /**
     * Cancels window work and drops the detached tail and the missing-page mark.
     */
    private fun retireWindow() {
        windowJob?.cancel()
        windowJob = null
        setDetachedTail(null)
        localOlderMissingAt = null
    }

    /**
     * Runs only with entries and after attaching. A missing source wins; otherwise the older-page
     * slot picks the copy, and Hidden keeps only statuses not owned by this method.
     */
    private fun refreshOlderPageStatus() {
        if (entries.isEmpty() || _attaching.value) return
        if (_sourceMissing.value) {
            _transcriptStatus.value = L10n.codexTranscriptSourceMissing
            return
        }
        val slot = CodexOlderPagePresentation.slot(
            _hasOlder.value,
            _loadingOlder.value,
            _olderPageFailed.value
        )
        val ownedStatuses = setOf(
            L10n.codexTranscriptLoadingOlder,
            L10n.codexTranscriptOlderHint,
            L10n.codexTranscriptOlderFailed,
            L10n.codexTranscriptSourceMissing
        )
        _transcriptStatus.value = when (slot) {
            CodexOlderPagePresentation.Slot.Loading -> L10n.codexTranscriptLoadingOlder
            CodexOlderPagePresentation.Slot.Hint -> null
            CodexOlderPagePresentation.Slot.Failed -> L10n.codexTranscriptOlderFailed
            CodexOlderPagePresentation.Slot.Hidden -> _transcriptStatus.value?.takeUnless { it in ownedStatuses }
        }
    }

    /**
     * Also tells the held frame buffer that streaming settled.
     */
    private fun clearStreaming() {
        streamText.clear()
        streamThinking.clear()
        heldPaperFrames.settleStreaming()
    }

    /**
     * Matches bubbles against the attached window and then the detached tail, each with its own
     * start index and the shared set of settled indexes.
     */
    private fun clearMatchedPending() {
        if (pending.isEmpty()) return
        val regions = buildList {
            this += committedStartIndex to entries
            detachedTail?.let { tail -> this += tail.start to tail.entries }
        }
        for ((regionStart, regionEntries) in regions) {
            if (pending.isEmpty()) return
            for (bubbleId in CodexPendingSettlement.match(
                regionStart,
                regionEntries,
                pending.map { entry ->
                    CodexPendingSettlement.Pending(
                        entry.id,
                        entry.text,
                        entry.canonicalEntryFloor,
                        entry.deliveryStatus.state
                    )
                },
                settledCanonicalUserIndexes
            )) settlePendingBubble(bubbleId)
        }
    }

    /**
     * Removes every trace of a bubble: metadata, list entry, new-page claim, intent, query
     * generation, stored record and recovery job.
     */
    private fun settlePendingBubble(bubbleId: String) {
        api.currentUserIdForStorage()?.let { deliveryMeta.clear(it, bubbleId) }
        pending.removeAll { it.id == bubbleId }
        CodexNewPageAttempts.release(bubbleId)
        sendIntentIds.remove(bubbleId)
        deliveryQueryGenerations.remove(bubbleId)
        removePersistedPendingSend(bubbleId)
        sendIntentRecoveryJobs.remove(bubbleId)?.cancel()
    }

    /**
     * On an existing session every attempt counts as owned; on "new" only one this page or the
     * new-page registry holds.
     */
    private fun ownsNewAttempt(bubbleId: String): Boolean {
        return sessionId != "new" || pageHoldsAttempt(bubbleId)
    }

    /** True when this page (or the shared new-page registry) holds the attempt. */
    private fun pageHoldsAttempt(bubbleId: String): Boolean {
        if (pending.any { it.id == bubbleId }) {
            return true
        }
        return bubbleId in CodexNewPageAttempts.ids
    }

    /** Archives a persisted atomic create that no bubble on this page owns. */
    private fun releaseForeignAtomicCreate() {
        // A stored create that no bubble here owns is archived as a pending send so its attempt is
        // kept without blocking new creates.
        val snapshot = atomicCreateSnapshot()?.takeIf { !pageHoldsAttempt(it.bubbleId) } ?: return
        archivePendingAtomicCreate(
            restoredDeliveryStatus(snapshot.deliveryState, snapshot.checkAgainAvailable, snapshot.bubbleId),
            snapshot.intentId,
        )
        atomicCreateInFlight = atomicCreatePrefs.contains("intentId")
    }

    /**
     * Shows the stored atomic create-and-send attempt on the "new" page of its cwd and polls its
     * intent until it settles; a delivered create adopts its session.
     */
    internal fun startAtomicCreateRecovery() {
        // Only the "new" page of the same cwd that owns the attempt recovers it; the bubble is
        // added once, and the poll job is also kept as atomicCreateRecoveryJob.
        val snapshot = atomicCreateSnapshot() ?: return
        if (snapshot.cwd != cwd || !ownsNewAttempt(snapshot.bubbleId)) return
        if (pending.none { it.id == snapshot.bubbleId }) {
            val status = restoredDeliveryStatus(snapshot.deliveryState, snapshot.checkAgainAvailable, snapshot.bubbleId)
            pending.add(PendingBubble(snapshot.bubbleId, snapshot.text, status, sentAt = snapshot.createdAt))
            rebuild()
        }
        restoredCreateBubbleIds.add(snapshot.bubbleId)
        createIntentIds[snapshot.bubbleId] = snapshot.intentId
        atomicCreateInFlight = true
        atomicCreateRecoveryJob?.cancel()
        startSendIntentRecovery(snapshot.bubbleId, snapshot.intentId)
        atomicCreateRecoveryJob = sendIntentRecoveryJobs[snapshot.bubbleId]
    }

    /**
     * With a delivery context already open, adoption happens in it; otherwise one is opened just
     * for this adoption and cleared afterwards.
     */
    private suspend fun adoptSettledCreate(threadId: String) {
        if (pendingDraftDeliveryContext != null) {
            adoptCreatedSessionInPlace(threadId, true)
            return
        }
        agentDisplayMode.withCodexDraftDelivery { context ->
            pendingDraftDeliveryContext = context
            try {
                adoptCreatedSessionInPlace(threadId, true)
            } finally {
                pendingDraftDeliveryContext = null
            }
        }
    }

    /**
     * Moves failed first-send attempts of a new session out of the page: each is archived
     * (atomic create) or persisted as a pending send before its bubble is dropped.
     */
    private fun retireFailedNewSessionDraftAttempts() {
        // A create attempt is archived; one already stored as a pending send counts as retired;
        // any other is stored as a new pending send for "new". Only retired bubbles are removed.
        val failedIds = failedNewSessionDraftAttemptIds(
            sessionId,
            pending.map { it.id to it.deliveryStatus.allowsRetry },
        )
        val userId = api.currentUserIdForStorage()
        for (bubbleId in failedIds) {
            val bubble = pending.firstOrNull { it.id == bubbleId } ?: continue
            val snapshot = atomicCreateSnapshot()?.takeIf { it.bubbleId == bubbleId }
            val retired = if (snapshot != null) {
                archivePendingAtomicCreate(bubble.deliveryStatus, snapshot.intentId)
            } else if (userId != null &&
                e2ePendingSendStore.records(userId, engine).any { it.blockId == bubbleId }
            ) {
                true
            } else {
                persistPendingSend(
                    UUID.randomUUID().toString(),
                    bubbleId,
                    "new",
                    cwd,
                    bubble.text,
                    bubble.deliveryStatus,
                )
            }
            if (retired) {
                if (snapshot != null) {
                    atomicCreateRecoveryJob?.cancel()
                    atomicCreateRecoveryJob = null
                }
                pending.removeAll { it.id == bubbleId }
                sendIntentIds.remove(bubbleId)
                createIntentIds.remove(bubbleId)
                deliveryQueryGenerations.remove(bubbleId)
                sendIntentRecoveryJobs.remove(bubbleId)?.cancel()
                clearConfirmStartedAt(bubbleId)
                restoredCreateBubbleIds.remove(bubbleId)
                CodexNewPageAttempts.release(bubbleId)
            }
        }
        if (failedIds.isNotEmpty()) {
            atomicCreateInFlight = atomicCreatePrefs.contains("intentId")
        }
    }

    fun stageQuote(raw: String) {
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) {
            return
        }
        // Over 600 characters keeps the first 600 and adds an ellipsis.
        _quotedText.value = if (trimmed.length > 600) trimmed.take(600) + "\u2026" else trimmed
    }

    fun dismissQuote() {
        _quotedText.value = null
    }

    /** Prefixes the staged quote as a "> " block; slash commands keep it staged. */
    private fun consumingStagedQuote(text: String): String {
        // Slash commands keep the quote staged, since a command would not read a quoted prefix.
        val quote = _quotedText.value?.takeIf { it.isNotEmpty() }
        if (quote == null || text.startsWith("/")) {
            return text
        }
        _quotedText.value = null
        val quoted = quote.lines().joinToString("\n") { "> $it" }
        if (text.isEmpty()) {
            return quoted
        }
        return "$quoted\n\n$text"
    }

    fun send(text: String) {
        // While settings block sending, the text goes back to the composer.
        if (modelSettings.state.value.blocksSend) {
            _draftRestores.tryEmit(text)
            return
        }
        val trimmed = text.trim()
        if (trimmed.isEmpty()) {
            return
        }
        // Sending always returns the view to the latest window first.
        reanchorToLatest()
        // Sessions opened from the desktop app or a terminal, and "new" pages, are not sent to
        // directly; their message creates a new session.
        val createsSession = sessionId == "new" || openIn == "desktop-app" || openIn == "terminal"
        retireFailedNewSessionDraftAttempts()
        if (createsSession) {
            releaseForeignAtomicCreate()
        }
        // Only one create attempt at a time; the text returns to the composer with a waiting
        // notice.
        if (createsSession && atomicCreateInFlight) {
            _transientError.value = "Waiting for the first task to finish creating."
            _draftRestores.tryEmit(text)
            return
        }
        val content = consumingStagedQuote(trimmed)
        if (createsSession) {
            atomicCreateInFlight = true
        }
        val id = "pending-${UUID.randomUUID()}"
        if (createsSession) {
            CodexNewPageAttempts.claim(id)
        }
        pending.add(
            PendingBubble(
                id = id,
                text = content,
                canonicalEntryFloor = if (createsSession) 0 else codexCanonicalEntryFloor(canonicalCursorConfirmed, total),
            )
        )
        turnEndedExternally = false
        markProgress()
        rebuild()
        viewModelScope.launch {
            deliver(id, content)
        }
    }

    /**
     * Only retryable bubbles restart; every id, job, timer and stored create of the old attempt is
     * cleared so deliver starts clean.
     */
    fun retrySend(blockId: String) {
        val bubble = pending.firstOrNull { it.id == blockId } ?: return
        if (!bubble.deliveryStatus.allowsRetry) {
            return
        }
        api.currentUserIdForStorage()?.let { deliveryMeta.clear(it, blockId) }
        bubble.failureReason = null
        bubble.deliveryStatus = CodexDeliveryStatus.confirming
        bubble.deliveryCheckInProgress = false
        bubble.failureDetail = null
        sendIntentRecoveryJobs.remove(blockId)?.cancel()
        deliveryQueryGenerations.remove(blockId)
        sendIntentIds.remove(blockId)
        createIntentIds.remove(blockId)
        clearConfirmStartedAt(blockId)
        atomicCreateSnapshot()?.takeIf { it.bubbleId == blockId }?.let {
            clearPendingAtomicCreate(it.intentId)
        }
        if (sessionId != "new") {
            removePersistedPendingSend(blockId)
        }
        markProgress()
        rebuild()
        viewModelScope.launch {
            deliver(bubble.id, bubble.text)
        }
    }

    fun discardFailedSend(blockId: String) {
        discardFailedSend(blockId, true)
    }

    /**
     * Only deletable bubbles are discarded; the create-in-flight flag is lifted when nothing else
     * keeps it set, and the text may return to the composer.
     */
    private fun discardFailedSend(blockId: String, restoreComposer: Boolean) {
        val bubble = pending.firstOrNull { it.id == blockId } ?: return
        if (!bubble.deliveryStatus.allowsDelete) {
            return
        }
        api.currentUserIdForStorage()?.let { deliveryMeta.clear(it, blockId) }
        val atomicIntentId = atomicCreateSnapshot()?.takeIf { it.bubbleId == blockId }?.intentId
        settlePendingBubble(blockId)
        createIntentIds.remove(blockId)
        clearConfirmStartedAt(blockId)
        if (atomicIntentId != null) {
            clearPendingAtomicCreate(atomicIntentId)
        }
        if (sessionId == "new" &&
            !atomicCreatePrefs.contains("intentId") &&
            pending.none { it.deliveryStatus.isWaitingForConnection }
        ) {
            atomicCreateInFlight = false
        }
        rebuild()
        if (restoreComposer && bubble.text.isNotBlank()) {
            _draftRestores.tryEmit(bubble.text)
        }
    }

    /**
     * Any failure returns null. The returned value is the marker placed in the message text: the
     * phone media reference for encrypted uploads, else the upload URL.
     */
    suspend fun uploadAttachment(bytes: ByteArray, filename: String, mime: String): String? = try {
        // An unsaved E2E session uploads under a per-draft key prepared for atomic creation.
        val e2eSessionId = if (sessionId == "new" && e2eCodec.isEnabled()) {
            // One intent per draft, so every upload of the draft shares the "new:<intent>" key.
            val intentId = draftAtomicIntentId ?: UUID.randomUUID().toString().also { draftAtomicIntentId = it }
            val atomicSessionKey = "new:$intentId"
            e2eKeyStore.prepareAtomicCreate(api, engine, atomicSessionKey)
            atomicSessionKey
        } else {
            sessionId
        }
        val (uploadBytes, uploadFilename, uploadMime) = prepareImageUpload(bytes, filename, mime) ?: return null
        val result = api.uploadBridgeMedia(
            engine = engine,
            bytes = uploadBytes,
            filename = uploadFilename,
            mimeType = uploadMime,
            sessionId = e2eSessionId
        )
        if (result.encrypted) {
            val replayReference = api.phoneMediaReference(
                url = result.url,
                filename = uploadFilename,
                mimeType = uploadMime
            )
            // On a "new" page encrypted uploads are also stored locally for a later rebind.
            if (sessionId == "new") {
                val storageId = UUID.randomUUID().toString()
                rememberDraftProtectedMedia(
                    marker = replayReference,
                    media = DraftProtectedMedia(
                        bytes = uploadBytes.copyOf(),
                        filename = uploadFilename,
                        mimeType = uploadMime,
                        sessionId = e2eSessionId,
                        storageId = storageId,
                        createdAt = now()
                    ),
                    replacingStorageId = storageId,
                )
            }
            replayReference
        } else {
            result.url
        }
    } catch (_: Exception) {
        null
    }

    /**
     * Images the policy marks for conversion are recompressed to JPEG in temp files that are
     * always deleted; if conversion fails, the original is used only when it fits, else null.
     */
    private suspend fun prepareImageUpload(
        bytes: ByteArray,
        filename: String,
        mime: String
    ): Triple<ByteArray, String, String>? {
        if (!CodexAttachmentImagePolicy.shouldConvert(mime, bytes.size.toLong())) {
            return Triple(bytes, filename, mime)
        }
        val converted = withContext(Dispatchers.Default) {
            val workDir = File(appContext.cacheDir, "codex-upload")
            workDir.mkdirs()
            val input = File.createTempFile("src", ".img", workDir)
            val output = File.createTempFile("dst", ".jpg", workDir)
            try {
                input.writeBytes(bytes)
                if (DisplayImageCompress.displayJpegFile(input, output)) {
                    output.readBytes()
                } else {
                    null
                }
            } catch (_: Exception) {
                null
            } finally {
                input.delete()
                output.delete()
            }
        }
        if (converted != null && converted.isNotEmpty()) {
            return Triple(converted, CodexAttachmentImagePolicy.convertedFilename(filename), "image/jpeg")
        }
        if (CodexAttachmentImagePolicy.originalFits(mime, bytes.size.toLong())) {
            return Triple(bytes, filename, mime)
        }
        return null
    }

    suspend fun resolveTranscriptMedia(media: CCMedia, thumbnail: Boolean): String? {
        // Encrypted media with the v1 ref prefix but no session is tied to this session before
        // resolving.
        val transcriptMedia = if (media.encrypted && media.e2eSessionId == null && media.ref?.startsWith("quanemex-e2e-media:v1:") == true) {
            media.copy(e2eSessionId = sessionId)
        } else {
            media
        }
        return api.resolveTranscriptMedia(engine, sessionId, transcriptMedia, preferThumbnail = thumbnail)
    }

    // Sends one queued bubble. Deliveries are serialised behind deliveryMutex; a
    // "new" session (or one owned by the desktop app or terminal) goes through the
    // atomic create path, any other session is attached if needed and sent to.
    private suspend fun deliver(bubbleId: String, text: String) {
        // Under deliveryMutex: clears notices, fixes the delivery session, then either creates a
        // session through the draft path or attaches and sends to the existing one; each failure
        // class ends in a retryable, waiting or unconfirmed bubble.
        deliveryMutex.withLock {
            turnEndedExternally = false
            markProgress()
            rebuild()
            _transientError.value = null
            _accountAdmissionNotice.value = null
            _authExpired.value = false
            val deliverySessionId = sessionId
            // On an existing session, a bubble without a floor first reconciles so the floor can
            // record the confirmed total.
            pending.firstOrNull { it.id == bubbleId }
                ?.takeUnless { deliverySessionId == "new" || it.canonicalEntryFloor != null }
                ?.let { bubble ->
                    runCatching { reconcile() }
                    if (canonicalCursorConfirmed) {
                        bubble.canonicalEntryFloor = total
                    }
                }
            try {
                // Offline is raised as an exception so the classifier below routes it into the
                // waiting state.
                if (!phoneOnline) throw CodexPhoneOfflineException()
                if (deliverySessionId == "new" || openIn == "desktop-app" || openIn == "terminal") {
                    // When leaving an externally opened session, its id travels with the create.
                    val originSessionLocator = if (deliverySessionId != "new") deliverySessionId else null
                    if (deliverySessionId != "new") {
                        resetForNewSession()
                        sessionId = "new"
                        openIn = null
                        agentDisplayMode.setCurrentSession(engine, "new", cwd)
                        ownedDraftToken = agentDisplayMode.currentSessionRef(engine).value
                            ?.takeIf { it.key == "new" && it.cwd == cwd }
                            ?.draftToken
                    }
                    val draftToken = ownedDraftToken
                        ?: throw QuanemexCloudAPI.CCSendUndeliveredException("draft_not_current", true)
                    agentDisplayMode.withCodexDraftDelivery { context ->
                        deliverDraft(context, draftToken, text, bubbleId, originSessionLocator)
                    }
                } else {
                    // Attach is done once per model, before the first direct send.
                    if (!attached) {
                        api.ccAttach(deliverySessionId, cwd, engine = engine)
                        attached = true
                    }
                    val payload = strictOutboundPayload(text, deliverySessionId)
                    // The intent id is kept across resends so the server can recognise the same
                    // attempt.
                    val sendIntentId = sendIntentIds.getOrPut(bubbleId) { UUID.randomUUID().toString() }
                    // The intent is persisted before sending; if that fails the send is refused as
                    // safe to retry.
                    if (!persistPendingSend(sendIntentId, bubbleId, deliverySessionId, cwd, text)) {
                        throw QuanemexCloudAPI.CCSendUndeliveredException("local_intent_persistence_failed", true)
                    }
                    val result = api.ccSend(deliverySessionId, payload, engine, cwd, sendIntentId)
                    handleSendResult(bubbleId, sendIntentId, result)
                }
            } catch (e: CCBridgeOfflineException) {
                // A first send may fail after the server created the thread, so a reported real id
                // is adopted first.
                adoptAfterFailedNewSend(deliverySessionId)
                markFailedRetryableBubble(bubbleId, "bridge_offline")
                val intentId = atomicCreateSnapshot()?.takeIf { it.bubbleId == bubbleId }?.intentId
                if (intentId != null) {
                    createIntentIds.remove(bubbleId)
                    archivePendingAtomicCreate(CodexDeliveryStatus.failedRetryable, intentId)
                } else {
                    sendIntentIds.remove(bubbleId)
                }
            } catch (e: QuanemexCloudAPI.CCSendUndeliveredException) {
                adoptAfterFailedNewSend(deliverySessionId)
                showAccountAdmissionNotice(e.reason)
                if (e.safeToRetry) {
                    markFailedRetryableBubble(bubbleId, e.reason)
                    val intentId = atomicCreateSnapshot()?.takeIf { it.bubbleId == bubbleId }?.intentId
                    if (intentId != null) {
                        createIntentIds.remove(bubbleId)
                        archivePendingAtomicCreate(CodexDeliveryStatus.failedRetryable, intentId)
                    } else {
                        sendIntentIds.remove(bubbleId)
                    }
                } else {
                    // A send not safe to retry may have landed, so its intent is polled instead of
                    // failing it.
                    val sendIntentId = sendIntentIds[bubbleId]
                    settleUncertainDelivery(bubbleId)
                    if (sendIntentId != null) {
                        startSendIntentRecovery(bubbleId, sendIntentId)
                    }
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                adoptAfterFailedNewSend(deliverySessionId)
                // Any other failure is classified as phone offline, computer offline or other,
                // with the phone's state at this moment.
                when (CodexWaitingSendPolicy.classify(e, phoneOnline)) {
                    CodexSendFailureKind.PhoneOffline ->
                        enterWaitingForConnection(bubbleId, text, CodexWaitingSendPolicy.mayHaveReachedCloud(e))
                    CodexSendFailureKind.ComputerOffline -> {
                        markFailedRetryableBubble(bubbleId, "bridge_offline")
                        val intentId = atomicCreateSnapshot()?.takeIf { it.bubbleId == bubbleId }?.intentId
                        if (intentId != null) {
                            createIntentIds.remove(bubbleId)
                            archivePendingAtomicCreate(CodexDeliveryStatus.failedRetryable, intentId)
                        } else {
                            sendIntentIds.remove(bubbleId)
                        }
                    }
                    CodexSendFailureKind.Other -> {
                        val sendIntentId = sendIntentIds[bubbleId]
                        // Only a create the policy proves was rejected is failed and archived;
                        // otherwise an uncertain create or send is polled.
                        val rejectedCreate = atomicCreateSnapshot()?.takeIf {
                            it.bubbleId == bubbleId && CodexCreateRejectionPolicy.provesRejected(e)
                        }
                        if (rejectedCreate != null) {
                            Log.w("CodexSession", "codex create rejected by cloud: ${e.message?.take(160)}")
                            createIntentIds.remove(bubbleId)
                            markFailedRetryableBubble(bubbleId)
                            archivePendingAtomicCreate(CodexDeliveryStatus.failedRetryable, rejectedCreate.intentId)
                        } else if (deliverySessionId == "new" && atomicCreateSnapshot()?.bubbleId == bubbleId) {
                            settleUncertainDelivery(bubbleId)
                            startAtomicCreateRecovery()
                        } else if (sendIntentId != null) {
                            settleUncertainDelivery(bubbleId)
                            startSendIntentRecovery(bubbleId, sendIntentId)
                        } else {
                            markFailedRetryableBubble(bubbleId)
                        }
                    }
                }
            } finally {
                // A create is no longer in flight once no create intent is stored
                // and no bubble still waits for a connection.
                if (sessionId == "new" && !atomicCreatePrefs.contains("intentId") &&
                    pending.none { it.deliveryStatus.isWaitingForConnection }
                ) {
                    atomicCreateInFlight = false
                }
            }
        }
    }

    /**
     * Cancels polls and timers of the bubble, then stores the attempt as waiting: a stored create
     * keeps its record, other attempts get a create or send intent and a waiting pending-send
     * record.
     */
    private fun enterWaitingForConnection(
        bubbleId: String,
        text: String,
        handOffUnknown: Boolean = false,
    ) {
        val bubble = pending.firstOrNull { it.id == bubbleId } ?: return
        val accountName = api.currentUserIdForStorage()
        sendIntentRecoveryJobs.remove(bubbleId)?.cancel()
        deliveryQueryGenerations.remove(bubbleId)
        clearConfirmStartedAt(bubbleId)
        val createSnapshot = atomicCreateSnapshot()?.takeIf { it.bubbleId == bubbleId }
        if (createSnapshot != null) {
            atomicCreateRecoveryJob?.cancel()
            atomicCreateRecoveryJob = null
            atomicCreateInFlight = true
        } else {
            val isCreate = sessionId == "new"
            val resolved = if (isCreate) {
                createIntentIds.getOrPut(bubbleId) {
                    draftAtomicIntentId?.also { draftAtomicIntentId = null }
                        ?: UUID.randomUUID().toString()
                }
            } else {
                sendIntentIds.getOrPut(bubbleId) { UUID.randomUUID().toString() }
            }
            persistPendingSend(
                intentId = resolved,
                bubbleId = bubbleId,
                targetSessionId = if (isCreate) "new" else sessionId,
                targetCwd = cwd,
                text = text,
                deliveryStatus = CodexDeliveryStatus.waitingForConnection,
            )
        }
        // 既有的 handOffUnknown（内存态或持久化）要显式带过，不能被重进
        // waitingForConnection 静默清零。
        var keepHandOffUnknown = handOffUnknown || bubble.deliveryStatus.handOffUnknown
        // Keep the first waiting timestamp; re-entering the waiting state does not restart it.
        if (accountName != null) {
            // The first waiting timestamp and any earlier hand-off doubt are kept through repeated
            // entries.
            deliveryMeta.update(accountName, bubbleId) { old ->
                keepHandOffUnknown = keepHandOffUnknown || old.handOffUnknown
                old.copy(old.waitingSinceMs ?: now(), null, null, keepHandOffUnknown)
            }
        }
        bubble.failureReason = null
        setDeliveryStatus(
            bubbleId,
            CodexDeliveryStatus.waitingForConnection.copy(handOffUnknown = keepHandOffUnknown),
        )
    }

    /** Resumes waiting-for-connection sends. Never runs concurrently — a busy pass
     *  is skipped, the next trigger catches up. */
    fun resumeWaitingSends() {
        val priorJob = waitingResumeJob
        if (priorJob?.isActive == true) return
        // fast path: no waiting bubbles → nothing to resume.
        if (pending.none { it.deliveryStatus.isWaitingForConnection }) return
        // Capture the active session at entry. If the user switches sessions mid-pass,
        // bail out and let the next trigger re-enter against the new session's own
        // bubble set.
        val entrySessionId = sessionId
        waitingResumeJob = viewModelScope.launch {
            // Iterates a copy, since deliver and the status changes below mutate pending.
            for (candidate in pending.filter { it.deliveryStatus.isWaitingForConnection }) {
                if (sessionId != entrySessionId) return@launch
                // Skip bubbles that are gone or no longer waiting.
                if (pending.none { it.id == candidate.id && it.deliveryStatus.isWaitingForConnection }) continue
                val accountName = api.currentUserIdForStorage() ?: return@launch
                val meta = deliveryMeta.get(accountName, candidate.id)
                // Preflight a known intent only while the phone is online; a missing
                // intent means it was never accepted.
                val atomicSnapshot = atomicCreateSnapshot()
                    ?.takeIf { it.bubbleId == candidate.id }
                val intentId = atomicSnapshot?.intentId
                    ?: sendIntentIds[candidate.id]
                    ?: createIntentIds[candidate.id]
                val phoneOnline = phoneOnline
                // Three outcomes: true when the intent exists, false when the server says it is
                // missing, null when unknown or offline.
                val intentAccepted: Boolean? = if (intentId != null && phoneOnline) {
                    try {
                        api.codexIntentStatus(intentId)
                        true
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        if (CodexWaitingSendPolicy.intentMissing(e)) false else null
                    }
                } else {
                    null
                }
                if (sessionId != entrySessionId) return@launch
                if (pending.none { it.id == candidate.id && it.deliveryStatus.isWaitingForConnection }) continue
                // The policy chooses to keep waiting, expire, recover an accepted intent, or
                // deliver again.
                val resume = CodexWaitingSendPolicy.resume(
                    phoneOnline,
                    meta.waitingSinceMs,
                    now(),
                    intentId != null,
                    intentAccepted,
                )
                when (resume) {
                    CodexWaitingSendPolicy.Resume.KeepWaiting -> {}
                    CodexWaitingSendPolicy.Resume.Expire -> {
                        markFailedRetryableBubble(candidate.id, "waiting_expired")
                        if (atomicSnapshot != null) {
                            createIntentIds.remove(candidate.id)
                            archivePendingAtomicCreate(
                                CodexDeliveryStatus.failedRetryable,
                                atomicSnapshot.intentId,
                            )
                        } else {
                            sendIntentIds.remove(candidate.id)
                            createIntentIds.remove(candidate.id)
                        }
                        if (sessionId == "new" &&
                            atomicCreatePrefs.contains("intentId") == false &&
                            pending.none { it.deliveryStatus.isWaitingForConnection }
                        ) {
                            atomicCreateInFlight = false
                        }
                    }
                    CodexWaitingSendPolicy.Resume.RecoverAcceptedIntent -> {
                        beginWaitingDispatch(accountName, candidate.id)
                        markConfirmingBubble(candidate.id)
                        if (atomicSnapshot != null) {
                            startAtomicCreateRecovery()
                        } else {
                            val stableIntentId = intentId ?: continue
                            sendIntentIds.getOrPut(candidate.id) { stableIntentId }
                            startSendIntentRecovery(
                                candidate.id,
                                stableIntentId,
                            )
                            armDeliveryTimeout(candidate.id)
                        }
                    }
                    CodexWaitingSendPolicy.Resume.Deliver -> {
                        beginWaitingDispatch(accountName, candidate.id)
                        markConfirmingBubble(candidate.id)
                        deliver(candidate.id, candidate.text)
                    }
                }
            }
        }
    }

    /**
     * Records dispatch time in memory and in stored metadata, so confirmation timing survives a
     * restart.
     */
    private fun beginWaitingDispatch(accountName: String, bubbleId: String) {
        val nowMs = now()
        deliveryConfirmStartedAtMs[bubbleId] = nowMs
        deliveryMeta.update(accountName, bubbleId) { old ->
            old.copy(dispatchedAtMs = nowMs)
        }
    }

    /** Clears the account admission notice and the auth-expired flag. */
    fun dismissAccountAdmissionNotice() {
        _accountAdmissionNotice.value = null
        _authExpired.value = false
    }

    /**
     * Clears the admission notice only when it is the auth-expired copy.
     */
    private fun clearAuthExpired() {
        if (!_authExpired.value) return
        _authExpired.value = false
        if (_accountAdmissionNotice.value == L10n.codexAuthExpiredNotice) {
            _accountAdmissionNotice.value = null
        }
    }

    /** Starts a new query generation for the bubble, making older queries for it stale. */
    private fun beginDeliveryQuery(bubbleId: String): Long {
        // Generations are global: after 5, the next bubble query gets 6, replacing that bubble's
        // earlier one.
        val generation = nextDeliveryQueryGeneration + 1
        nextDeliveryQueryGeneration = generation
        deliveryQueryGenerations[bubbleId] = generation
        return generation
    }

    private fun deliveryQueryIsCurrent(bubbleId: String, generation: Long): Boolean {
        return deliveryQueryGenerations[bubbleId] == generation
    }

    /** Updates the bubble's state from the receipt decision of its send. */
    internal fun handleSendResult(
        bubbleId: String,
        intentId: String,
        result: QuanemexCloudAPI.CcSendResult,
    ) {
        // Delivered settles the bubble state and forgets the intent; Confirming and uncertain
        // receipts poll the intent; BridgeQueued leaves the bubble as it is; CloudQueued and
        // Rejected fail or unconfirm it.
        when (val receipt = result.receiptDecision) {
            CodexSendReceiptDecision.Delivered -> {
                markDeliveredBubble(bubbleId)
                sendIntentIds.remove(bubbleId)
                removePersistedPendingSend(bubbleId)
                sendIntentRecoveryJobs.remove(bubbleId)?.cancel()
            }

            is CodexSendReceiptDecision.Confirming -> {
                markConfirmingBubble(bubbleId)
                startSendIntentRecovery(bubbleId = bubbleId, intentId = intentId)
                armDeliveryTimeout(bubbleId)
            }

            is CodexSendReceiptDecision.BridgeQueued -> Unit

            is CodexSendReceiptDecision.CloudQueued -> {
                markFailedRetryableBubble(bubbleId, reason = "bridge_offline")
                sendIntentIds.remove(bubbleId)
            }

            is CodexSendReceiptDecision.Unconfirmed,
            CodexSendReceiptDecision.AcceptedLegacy -> {
                settleUncertainDelivery(bubbleId)
                startSendIntentRecovery(bubbleId = bubbleId, intentId = intentId)
            }

            is CodexSendReceiptDecision.Rejected -> {
                showAccountAdmissionNotice(receipt.reason)
                if (receipt.safeToRetry) {
                    markFailedRetryableBubble(bubbleId, receipt.reason)
                    sendIntentIds.remove(bubbleId)
                } else {
                    markUnconfirmedBubble(bubbleId, checkAgainAvailable = false)
                    sendIntentIds.remove(bubbleId)
                }
            }

        }
    }

    private fun showAccountAdmissionNotice(reason: String?) {
        // Only an unverified account gets a notice.
        if (reason == "codex_account_unverified") {
            _accountAdmissionNotice.value = L10n.codexAccountExecutionUnavailable
        }
    }

    /**
     * Reconcile one exact intentId until it reaches a terminal or user-settleable state. A failed
     * status read is not treated as a failed send.
     */
    private fun startSendIntentRecovery(
        bubbleId: String,
        intentId: String,
        forceRestart: Boolean = true,
    ) {
        // Without forceRestart a running poll for the bubble is kept.
        if (!forceRestart && sendIntentRecoveryJobs[bubbleId] != null) return
        sendIntentRecoveryJobs.remove(bubbleId)?.cancel()

        // A stored send older than the protected-draft age is settled as unconfirmed without polling.
        val userId = api.currentUserIdForStorage()
        val record = userId?.let { id ->
            e2ePendingSendStore.records(id, engine).find { it.id == intentId }
        }
        // A stored send older than seven days is settled as unconfirmed without polling.
        if (record != null && record.createdAt < now() - maximumProtectedDraftAgeMs) {
            markUnconfirmedBubble(bubbleId, checkAgainAvailable = false)
            return
        }

        val queryGeneration = beginDeliveryQuery(bubbleId)
        // Polls every 3 s while the bubble exists and this generation is current; status read
        // failures keep polling rather than failing the send.
        sendIntentRecoveryJobs[bubbleId] = viewModelScope.launch {
            var consecutiveMissingIntents = 0
            while (pending.any { it.id == bubbleId } && deliveryQueryIsCurrent(bubbleId, queryGeneration)) {
                val result = runCatching { api.codexIntentStatus(intentId) }
                result.exceptionOrNull()?.let { error ->
                    if (error is CancellationException) throw error
                    // For restored creates, consecutive missing-intent errors may prove the create
                    // unsent, as the policy decides from their count and the confirm start.
                    if (
                        bubbleId in restoredCreateBubbleIds &&
                        deliveryQueryIsCurrent(bubbleId, queryGeneration)
                    ) {
                        consecutiveMissingIntents =
                            if (CodexWaitingSendPolicy.intentMissing(error)) consecutiveMissingIntents + 1 else 0
                        if (
                            CodexCreateMissingIntentPolicy.provesUnsent(
                                consecutiveMissingIntents,
                                confirmStartedAtMs(bubbleId),
                                now(),
                            ) && markFailedRetryableBubble(bubbleId)
                        ) {
                            sendIntentIds.remove(bubbleId)
                            sendIntentRecoveryJobs.remove(bubbleId)
                            return@launch
                        }
                        markConfirmingFromReconciliation(bubbleId, bounded = true)
                    }
                }
                result.getOrNull()?.let { intent ->
                    consecutiveMissingIntents = 0
                    if (deliveryQueryIsCurrent(bubbleId, queryGeneration)) {
                        // A restored create on a "new" page settles only with a canonical thread
                        // id; without one it keeps confirming within its bound.
                        if (
                            bubbleId in restoredCreateBubbleIds &&
                            sessionId == "new" &&
                            intent.state in setOf("acknowledged", "committed")
                        ) {
                            if (isCanonicalSessionUuid(intent.threadId)) {
                                settleArchivedCreate(bubbleId, intentId, intent.threadId)
                                return@launch
                            }
                            markConfirmingFromReconciliation(bubbleId, bounded = true)
                        } else if (intent.state in setOf("acknowledged", "committed")) {
                            markDeliveredBubble(bubbleId)
                            sendIntentIds.remove(bubbleId)
                            removePersistedPendingSend(bubbleId)
                            runCatching { reconcile() } // Failures of this refresh are ignored.
                            sendIntentRecoveryJobs.remove(bubbleId)
                            return@launch
                        } else if (codexIntentAllowsRetry(intent.state, intent.safeToRetry)) {
                            if (markFailedRetryableBubble(bubbleId, intent.failureCode)) {
                                sendIntentIds.remove(bubbleId)
                                sendIntentRecoveryJobs.remove(bubbleId)
                                return@launch
                            }
                        } else if (intent.state in setOf("failed", "expired", "cancelled")) {
                            // A terminal non-retryable state settles as unconfirmed rather than as a
                            // retryable failure.
                            if (markUnconfirmedBubble(bubbleId, checkAgainAvailable = false)) {
                                sendIntentIds.remove(bubbleId)
                                sendIntentRecoveryJobs.remove(bubbleId)
                                return@launch
                            }
                        } else if (intent.state == "unconfirmed") {
                            settleUncertainDelivery(bubbleId)
                        } else if (codexIntentIsCloudQueued(intent.state, intent.deliveryOwner)) {
                            markFailedRetryableBubble(bubbleId, reason = "bridge_offline")
                        } else {
                            markConfirmingFromReconciliation(
                                bubbleId,
                                bounded = bubbleId in restoredCreateBubbleIds,
                            )
                        }
                    }
                }
                delay(3_000)
            }
            // The job removes itself only if no newer query replaced it.
            if (deliveryQueryIsCurrent(bubbleId, queryGeneration)) sendIntentRecoveryJobs.remove(bubbleId)
        }
    }

    // Re-queries the server for the intent status of an unconfirmed bubble and reconciles it.
    fun checkDeliveryAgain(blockId: String) {
        // Only unconfirmed bubbles that allow a check and are not being checked; the query uses
        // the send intent or the stored create intent.
        val bubble = pending.firstOrNull { it.id == blockId } ?: return
        if (
            bubble.deliveryStatus.state != CodexDeliveryState.Unconfirmed ||
            !bubble.deliveryStatus.checkAgainAvailable ||
            bubble.deliveryCheckInProgress
        ) return
        val intentId = atomicCreateSnapshot()
            ?.takeIf { it.bubbleId == blockId }
            ?.intentId
        val sendIntentId = sendIntentIds[blockId] ?: intentId ?: return
        sendIntentRecoveryJobs.remove(blockId)?.cancel()
        if (intentId != null) atomicCreateRecoveryJob?.cancel()
        val queryGeneration = beginDeliveryQuery(blockId)
        bubble.deliveryCheckInProgress = true
        rebuild()
        viewModelScope.launch {
            runCatching { api.codexIntentStatus(sendIntentId) }
                .onSuccess { status ->
                    if (!deliveryQueryIsCurrent(blockId, queryGeneration)) return@onSuccess
                    // A create check is ignored when the stored record no longer holds that
                    // intent.
                    if (
                        intentId != null &&
                        atomicCreateSnapshot(expectedIntentId = intentId) == null
                    ) return@onSuccess
                    when (status.state) {
                        "acknowledged", "committed" -> {
                            // A restored create on a "new" page is settled here too, so it needs a
                            // canonical thread id like a stored create.
                            val createArbitratedOnIphone = restoredCreateBubbleIds.contains(blockId) &&
                                sessionId == "new"
                            if (
                                (intentId != null || createArbitratedOnIphone) &&
                                !isCanonicalSessionUuid(status.threadId)
                            ) {
                                markUnconfirmedBubble(blockId)
                            } else {
                                markDeliveredBubble(blockId)
                                if (intentId != null) {
                                    createIntentIds.remove(blockId)
                                    e2eKeyStore.rekeySession("new:$sendIntentId", status.threadId)
                                    clearDraftProtectedMedia("new:$sendIntentId")
                                    removePersistedPendingSend(blockId)
                                    clearPendingAtomicCreate(sendIntentId)
                                    adoptSettledCreate(status.threadId)
                                } else if (!createArbitratedOnIphone) {
                                    sendIntentIds.remove(blockId)
                                    removePersistedPendingSend(blockId)
                                    runCatching { reconcile() }
                                } else {
                                    settleArchivedCreate(blockId, sendIntentId, status.threadId)
                                }
                            }
                        }
                        else -> if (codexIntentAllowsRetry(status.state, status.safeToRetry)) {
                            val displayChanged = markFailedRetryableBubble(blockId, status.failureCode)
                            if (intentId != null) {
                                createIntentIds.remove(blockId)
                                archivePendingAtomicCreate(
                                    CodexDeliveryStatus.failedRetryable,
                                    sendIntentId
                                )
                            } else if (displayChanged) {
                                sendIntentIds.remove(blockId)
                            }
                        } else when (status.state) {
                            "failed", "expired", "cancelled" -> {
                                val unconfirmed = CodexDeliveryStatus.unconfirmed(false)
                                val displayChanged = markUnconfirmedBubble(blockId, checkAgainAvailable = false)
                                if (intentId != null) {
                                    val archived = archivePendingAtomicCreate(unconfirmed, sendIntentId)
                                    if (archived) clearDraftProtectedMedia("new:$sendIntentId")
                                } else if (displayChanged) {
                                    sendIntentIds.remove(blockId)
                                }
                            }
                            "unconfirmed" -> settleUncertainDelivery(blockId)
                            else -> {
                                val cloudQueued = codexIntentIsCloudQueued(
                                    status.state,
                                    status.deliveryOwner
                                )
                                if (cloudQueued) {
                                    markFailedRetryableBubble(blockId, "bridge_offline")
                                } else markConfirmingFromReconciliation(blockId, bounded = false)
                            }
                        }
                    }
                    // States that still need reconciling hand the bubble back to polling.
                    if (
                        codexIntentNeedsReconciliation(status.state) &&
                        deliveryQueryIsCurrent(blockId, queryGeneration)
                    ) {
                        if (intentId != null) startAtomicCreateRecovery() else {
                            sendIntentIds[blockId] = sendIntentId
                            startSendIntentRecovery(blockId, sendIntentId)
                        }
                    }
                }
                .onFailure { error ->
                    if (error is CancellationException) throw error
                    // A failed status read clears the check mark and goes back to polling rather
                    // than failing the bubble.
                    if (!deliveryQueryIsCurrent(blockId, queryGeneration)) return@onFailure
                    pending.firstOrNull { it.id == blockId }?.deliveryCheckInProgress = false
                    if (intentId != null) startAtomicCreateRecovery() else {
                        sendIntentIds[blockId] = sendIntentId
                        startSendIntentRecovery(blockId, sendIntentId)
                    }
                    rebuild()
                }
        }
    }

    /**
     * Loads stored draft media, then uploads again each one named in the text under another
     * session, stores the new copy, removes the old one and swaps the marker in the text.
     */
    internal suspend fun rebindDraftProtectedMedia(text: String, targetSessionId: String): String {
        loadDraftProtectedMedia()
        var rewritten = text
        draftProtectedMedia
            .filterKeys { text.contains(it) }
            .forEach { (marker, media) ->
                if (media.sessionId == targetSessionId) return@forEach
                val upload = api.uploadBridgeMedia(
                    engine,
                    media.bytes,
                    media.filename,
                    media.mimeType,
                    targetSessionId,
                )
                // The new upload must also be encrypted, or the rebind fails.
                check(upload.encrypted) { "protected draft media unexpectedly downgraded" }
                val replacement = api.phoneMediaReference(
                    upload.url,
                    media.filename,
                    media.mimeType,
                )
                val newStorageId = UUID.randomUUID().toString()
                rememberDraftProtectedMedia(
                    marker = replacement,
                    media = media.copy(
                        sessionId = targetSessionId,
                        storageId = newStorageId,
                        createdAt = now(),
                    ),
                    replacingStorageId = media.storageId,
                )
                removeDraftProtectedMedia(marker, media.storageId)
                rewritten = rewritten.replace(marker, replacement)
            }
        return rewritten
    }

    /**
     * Under the media mutex: prunes old records, checks count and size limits (not counting the
     * record being replaced), writes the file through a staging rename with owner-only
     * permissions, then commits its record. Any failure removes both files.
     */
    private suspend fun rememberDraftProtectedMedia(
        marker: String,
        media: DraftProtectedMedia,
        replacingStorageId: String,
    ) = draftProtectedMediaMutex.withLock {
        withContext(Dispatchers.IO) {
            pruneDraftProtectedMediaLocked()
            val prefs = atomicCreatePrefs
            val existing = prefs.all.keys.filter { it.startsWith("media.") }
                .filterNot { it == "media.$replacingStorageId" }
            val existingBytes = existing.sumOf { key ->
                File(draftProtectedMediaDirectory, key.removePrefix("media.")).length()
            }
            check(existing.size < maximumProtectedDraftRecords) {
                "protected draft media queue is full"
            }
            check(existingBytes + media.bytes.size <= maximumProtectedDraftBytes) {
                "protected draft media storage limit exceeded"
            }
            // Write to a staging file first, then rename into place.
            val staging = File(draftProtectedMediaDirectory, ".${media.storageId}.staging")
            val destination = File(draftProtectedMediaDirectory, media.storageId)
            try {
                staging.writeBytes(media.bytes)
                check(staging.setReadable(false, false))
                check(staging.setReadable(true, true))
                check(staging.setWritable(false, false))
                check(staging.setWritable(true, true))
                check(staging.renameTo(destination))
                val record = JSONObject()
                    .put("marker", marker)
                    .put("filename", media.filename)
                    .put("mimeType", media.mimeType)
                    .put("sessionId", media.sessionId)
                    .put("createdAt", media.createdAt)
                check(prefs.edit()
                    .putString("media.${media.storageId}", record.toString())
                    .commit())
            } catch (error: Exception) {
                staging.delete()
                destination.delete()
                throw error
            }
        }
        draftProtectedMedia[marker] = media
    }

    /**
     * Under the media mutex: loads stored records not yet in memory; records without a marker or
     * file are removed, and unreadable files drop their record.
     */
    private suspend fun loadDraftProtectedMedia() = draftProtectedMediaMutex.withLock {
        val knownMarkers = draftProtectedMedia.keys.toSet()
        val loaded = withContext(Dispatchers.IO) {
            pruneDraftProtectedMediaLocked()
            val values = mutableMapOf<String, DraftProtectedMedia>()
            for ((key, rawValue) in atomicCreatePrefs.all) {
                if (!key.startsWith(ATOMIC_CREATE_MEDIA_PREFIX) || rawValue !is String) continue
                val storageId = key.substring(ATOMIC_CREATE_MEDIA_PREFIX.length)
                val source = runCatching { JSONObject(rawValue) }.getOrNull()
                val marker = source?.optString("marker").orEmpty()
                val createdAt = source?.optLong("createdAt", 0L) ?: 0L
                val currentFile = File(draftProtectedMediaDirectory, storageId)
                if (
                    source == null ||
                        marker.isEmpty() ||
                        !currentFile.isFile
                ) {
                    currentFile.delete()
                    atomicCreatePrefs.edit().remove(key).apply()
                    continue
                }
                // A marker already in memory is not read again from disk.
                if (marker in knownMarkers) continue
                val bytes = runCatching { currentFile.readBytes() }.getOrNull()
                if (bytes == null) {
                    atomicCreatePrefs.edit().remove(key).apply()
                    continue
                }
                values[marker] = DraftProtectedMedia(
                    bytes = bytes,
                    filename = source.optString("filename", "attachment.bin"),
                    mimeType = source.optString("mimeType", "application/octet-stream"),
                    sessionId = source.optString("sessionId"),
                    storageId = storageId,
                    createdAt = createdAt,
                )
            }
            values
        }
        draftProtectedMedia.putAll(loaded)
    }

    private suspend fun removeDraftProtectedMedia(marker: String, storageId: String): DraftProtectedMedia? {
        return draftProtectedMediaMutex.withLock {
            withContext(Dispatchers.IO) {
                File(draftProtectedMediaDirectory, storageId).delete()
                atomicCreatePrefs.edit().remove(ATOMIC_CREATE_MEDIA_PREFIX + storageId).commit()
            }
            draftProtectedMedia.remove(marker)
        }
    }

    /**
     * Removes records older than seven days, unparseable ones and those without a file, then
     * deletes staging files and files without a record. Must run with the media mutex held.
     */
    private fun pruneDraftProtectedMediaLocked() {
        val cutoff = now() - maximumProtectedDraftAgeMs
        val editor = atomicCreatePrefs.edit()
        var removedBlob = false
        for ((key, rawValue) in atomicCreatePrefs.all) {
            if (!key.startsWith(ATOMIC_CREATE_MEDIA_PREFIX)) continue
            val storageId = key.substring(ATOMIC_CREATE_MEDIA_PREFIX.length)
            val source = (rawValue as? String)?.let { runCatching { JSONObject(it) }.getOrNull() }
            val file = File(draftProtectedMediaDirectory, storageId)
            if (
                source != null &&
                    source.optLong("createdAt", 0L) >= cutoff &&
                    file.isFile
            ) {
                continue
            }
            file.delete()
            editor.remove(key)
            removedBlob = true
        }
        val liveStorageIds = atomicCreatePrefs.all.keys
            .filter { it.startsWith(ATOMIC_CREATE_MEDIA_PREFIX) }
            .map { it.substring(ATOMIC_CREATE_MEDIA_PREFIX.length) }
            .toSet()
        draftProtectedMediaDirectory.listFiles()?.forEach { file ->
            if (file.name.endsWith(".staging") || file.name !in liveStorageIds) {
                file.deleteRecursively()
            }
        }
        // The commit is needed only when some record was removed.
        if (removedBlob && !editor.commit()) {
            throw IllegalStateException("protected draft media cleanup failed")
        }
    }

    /**
     * Under the media mutex and the create lock, removes every stored record and file for the
     * session, then drops matching in-memory entries.
     */
    internal suspend fun clearDraftProtectedMedia(targetSessionId: String): Boolean =
        draftProtectedMediaMutex.withLock {
        val removedStorageIds = withContext(Dispatchers.IO) {
            synchronized(atomicCreatePreferencesLock) {
                val editor = atomicCreatePrefs.edit()
                val removed = mutableSetOf<String>()
                atomicCreatePrefs.all.forEach { (key, value) ->
                    if (!key.startsWith(DRAFT_MEDIA_PREFIX) || value !is String) return@forEach
                    val draft = runCatching { JSONObject(value) }.getOrNull() ?: return@forEach
                    if (draft.optString("sessionId") != targetSessionId) return@forEach
                    val storageId = key.removePrefix(DRAFT_MEDIA_PREFIX)
                    File(draftProtectedMediaDirectory, storageId).delete()
                    editor.remove(key)
                    removed += storageId
                }
                if (removed.isNotEmpty() && !editor.commit()) {
                    error("protected draft media cleanup failed")
                }
                removed
            }
        }
        draftProtectedMedia.entries.removeAll { (_, draft) ->
            draft.sessionId == targetSessionId || draft.storageId in removedStorageIds
        }
        }

    /**
     * Reset the conversation for a fresh (new-session) draft: drop the entry log,
     * overlays, and queue, and zero the paging cursors.
     */
    private fun resetForNewSession() {
        latestWindowPrevious = null
        transcriptCatchUp.reset()
        transcriptWatch.reset()
        /* Cancel any in-flight reconcile read and its retry. */
        val pendingReconcile = reconcileRead
        pendingReconcile?.cancel()
        reconcileRead = null
        val pendingRetry = reconcileRetry
        pendingRetry?.cancel()
        reconcileRetry = null
        reconcileRetryAttempt = 0
        historyOpen = CodexHistoryOpenState()
        historyManualRefreshFailed = false
        historyKeyRecoveryPending = false
        cancelMediaRefreshes()
        taggedMessages.clear()
        liveSubagents.clear()
        entries.clear()
        archiveDirty.clear()
        retireWindow()
        settledCanonicalUserIndexes.clear()
        total = 0
        lastKnownEntryCount = null
        watermarkLive = false
        committedStartIndex = 0
        anchored = false
        heldCommittedPaper = null
        remoteGapHeld = false
        historyReadFailing = false
        forwardStage.clear()
        // Bumping the lease makes any lease taken before the reset stale.
        historyHoldLease += 1L
        gapReadHold.clear()
        _sourceMissing.value = false
        catchUpWindow.reset()
        heldPaperFrames.clear()
        restoredCachedPaper = false
        _hasOlder.value = false
        _loadingOlder.value = false
        _olderPageFailed.value = false
        canonicalCursorConfirmed = false
        clearStreaming()
        lastSeq = 0L
        _queue.value = emptyList()
        entriesVersion++
    }

    /**
     * Only a failed first send on "new" adopts a real id announced by the server.
     */
    private fun adoptAfterFailedNewSend(deliverySessionId: String?) {
        if (deliverySessionId != "new") return
        pendingRealSessionId?.let { adoptCreatedSessionInPlace(it) }
    }

    /**
     * Refuses transitions the status does not allow. An unchanged status only persists; a change
     * also updates the working flag, persists unless told not to, and rebuilds.
     */
    private fun setDeliveryStatus(
        bubbleId: String,
        status: CodexDeliveryStatus,
        persist: Boolean = true,
    ): Boolean {
        val bubble = pending.firstOrNull { it.id == bubbleId } ?: return false
        if (!bubble.deliveryStatus.canTransitionTo(status)) return false
        if (bubble.deliveryStatus == status && !bubble.deliveryCheckInProgress) {
            return !persist || persistDeliveryStatus(bubbleId, status)
        }
        bubble.deliveryStatus = status
        bubble.deliveryCheckInProgress = false
        when (status.state) {
            // Delivered means a turn starts; other states without a spinner end the working flag.
            CodexDeliveryState.Delivered -> isWorkingTurn = true
            else -> if (!status.showsSpinner) isWorkingTurn = false
        }
        val written = !persist || persistDeliveryStatus(bubbleId, status)
        rebuild()
        return written
    }

    /**
     * First of: the cached start, stored dispatch time, the encrypted record's creation time, the
     * stored create's time, or now. The result is cached for the bubble.
     */
    private fun confirmStartedAtMs(bubbleId: String): Long {
        deliveryConfirmStartedAtMs[bubbleId]?.let { return it }
        val userId = api.currentUserIdForStorage()
        val persisted = userId?.let { deliveryMeta.get(it, bubbleId).dispatchedAtMs }
        if (persisted != null) {
            deliveryConfirmStartedAtMs[bubbleId] = persisted
            return persisted
        }
        val userIdForE2EEncAt =
            api.currentUserIdForStorage()
        val encAt =
            userIdForE2EEncAt?.let {
                e2ePendingSendStore.records(it, engine).firstOrNull { it.blockId == bubbleId }
                    ?.createdAt
                    ?.takeIf { it > 0 }
            }
        val snapshotAt =
            atomicCreateSnapshot()?.takeIf { it.bubbleId == bubbleId }?.createdAt?.takeIf { it > 0 }
        // The encrypted pending-send record wins over the atomic-create snapshot.
        val fallbackAt = encAt
            ?: snapshotAt
            ?: now()
        deliveryConfirmStartedAtMs[bubbleId] = fallbackAt
        return fallbackAt
    }

    private fun clearConfirmStartedAt(bubbleId: String) {
        deliveryConfirmStartedAtMs.remove(bubbleId)
    }

    /**
     * Once the policy says confirmation has run long enough, the bubble becomes unconfirmed and
     * true is returned; otherwise it keeps confirming.
     */
    internal fun settleUncertainDelivery(bubbleId: String, checkAgainAvailable: Boolean = true): Boolean {
        if (CodexDeliveryConfirmPolicy.shouldPaintRetryCard(confirmStartedAtMs(bubbleId), provenUnsent = false)) {
            markUnconfirmedBubble(bubbleId, checkAgainAvailable)
            return true
        }
        markConfirmingFromReconciliation(bubbleId, bounded = false)
        return false
    }

    /**
     * States that may not show confirming only lose their check mark; bounded checks may settle at
     * once.
     */
    private fun markConfirmingFromReconciliation(bubbleId: String, bounded: Boolean) {
        val bubble = pending.firstOrNull { it.id == bubbleId } ?: return
        if (!CodexUnsentNewSessionPolicy.reconciliationMayShowConfirming(bubble.deliveryStatus.state)) {
            if (bubble.deliveryCheckInProgress) {
                bubble.deliveryCheckInProgress = false
                rebuild()
            }
            return
        }
        if (bounded) settleUncertainDelivery(bubbleId)
        else markConfirmingBubble(bubbleId)
    }

    /**
     * Marks the bubble delivered, moves the draft key to the thread, clears draft media and stored
     * records, frees the create slot, then adopts the thread; on a page still "new", the bubble is
     * removed.
     */
    private suspend fun settleArchivedCreate(bubbleId: String, intentId: String, threadId: String) {
        markDeliveredBubble(bubbleId)
        sendIntentIds.remove(bubbleId)
        createIntentIds.remove(bubbleId)
        sendIntentRecoveryJobs.remove(bubbleId)
        // The draft session was keyed by its create intent; move it to the real thread.
        e2eKeyStore.rekeySession("new:$intentId", threadId)
        clearDraftProtectedMedia("new:$intentId")
        removePersistedPendingSend(bubbleId)
        clearPendingAtomicCreate(intentId)
        CodexNewPageAttempts.release(bubbleId)
        restoredCreateBubbleIds.remove(bubbleId)
        atomicCreateInFlight = atomicCreatePrefs.contains("intentId")
        adoptSettledCreate(threadId)
        if (sessionId == "new") {
            pending.removeAll { it.id == bubbleId }
            isWorkingTurn = false
            rebuild()
        }
    }

    internal fun markConfirmingBubble(bubbleId: String): Boolean =
        setDeliveryStatus(bubbleId, CodexDeliveryStatus.confirming)

    private fun markCloudQueuedBubble(bubbleId: String): Boolean =
        setDeliveryStatus(bubbleId, CodexDeliveryStatus.cloudQueued)

    internal fun markUnconfirmedBubble(bubbleId: String, checkAgainAvailable: Boolean = true): Boolean =
        setDeliveryStatus(bubbleId, CodexDeliveryStatus.unconfirmed(checkAgainAvailable))

    /**
     * Records the next failure reason from the policy in the bubble and stored metadata, then
     * moves the status; a changed reason alone also rebuilds.
     */
    private fun markFailedRetryableBubble(bubbleId: String, reason: String? = null): Boolean {
        val bubble = pending.firstOrNull { it.id == bubbleId }
        var reasonChanged = false
        if (bubble != null && bubble.deliveryStatus.canTransitionTo(CodexDeliveryStatus.failedRetryable)) {
            val nextReason = CodexDeliveryFailure.nextReason(
                bubble.failureReason,
                bubble.deliveryStatus.state == CodexDeliveryState.FailedRetryable,
                reason,
            )
            reasonChanged = nextReason != bubble.failureReason
            bubble.failureReason = nextReason
            val account = api.currentUserIdForStorage()
            if (account != null) {
                deliveryMeta.update(account, bubbleId) {
                    it.copy(dispatchedAtMs = null, failureReason = nextReason)
                }
            }
        }
        val changed = setDeliveryStatus(bubbleId, CodexDeliveryStatus.failedRetryable)
        if (reasonChanged) {
            rebuild()
        }
        return changed
    }

    /**
     * The newest bubble that may retry or is confirming takes the failure.
     */
    private fun failLastPendingRetryable(reason: String? = null) {
        val bubble = pending.lastOrNull {
            it.deliveryStatus.allowsRetry || it.deliveryStatus.state == CodexDeliveryState.Confirming
        }
        if (bubble != null) {
            markFailedRetryableBubble(bubble.id, reason)
        }
    }

    private fun applyMediaRefusalReceipt(code: String?, intentId: String?) {
        // Maps the receipt's intent to a bubble through send or create intents; each receipt is
        // applied once.
        if (intentId == null || !PhoneMediaSendFailure.isRefusal(code)) return
        val bubbleId = sendIntentIds.entries.firstOrNull { it.value == intentId }?.key
            ?: createIntentIds.entries.firstOrNull { it.value == intentId }?.key
            ?: return
        // Each refusal receipt is applied only once.
        if (!mediaRefusals.noteReceipt(intentId)) return
        applyMediaRefusal(code ?: "", bubbleId)
    }

    /**
     * A cancellation fails the bubble and asks the composer to restore its text, discarding the
     * bubble if restored within 3 s; other refusals store a worded detail on the bubble and fail
     * it.
     */
    private fun applyMediaRefusal(code: String, bubbleId: String) {
        val bubble = pending.firstOrNull { it.id == bubbleId } ?: return
        if (PhoneMediaSendFailure.isCancellation(code)) {
            markFailedRetryableBubble(bubbleId)
            val request = AgentDraftRestore(bubble.text)
            if (_restoreRequests.tryEmit(request)) {
                viewModelScope.launch {
                    val restored = withTimeoutOrNull(3000L) { request.result.await() }
                    if (restored == true) {
                        discardFailedSend(bubbleId, restoreComposer = false)
                    }
                }
            }
        } else {
            val failure = PhoneMediaSendFailure.classify(code) ?: return
            bubble.failureDetail = failure.message(L10n.isZh, true)
            markFailedRetryableBubble(bubbleId)
        }
        isWorkingTurn = false
        setActivity(null)
        _transientError.value = null
        rebuild()
    }

    /**
     * Emits the delivered text before the status change; delivered status is not persisted.
     */
    internal fun markDeliveredBubble(bubbleId: String): Boolean {
        clearConfirmStartedAt(bubbleId)
        val bubble = pending.firstOrNull { it.id == bubbleId }
        if (bubble != null) {
            _deliveredDrafts.tryEmit(bubble.text)
        }
        return setDeliveryStatus(bubbleId, CodexDeliveryStatus.delivered, persist = false)
    }

    /**
     * Confirmation gets 60 s from its start: with 50 s used the first wake is 10 s later; with 10
     * s used it wakes after 12 s, then checks again.
     */
    private fun armDeliveryTimeout(bubbleId: String) {
        val sentAt = now()
        viewModelScope.launch {
            // Confirmation gets 60s in total; wake at most every 12s to re-check progress.
            val remaining = 60000L - (now() - confirmStartedAtMs(bubbleId))
            if (remaining <= 0L) {
                if (settleUncertainDelivery(bubbleId)) {
                    val intentId = sendIntentIds[bubbleId]
                    if (intentId != null) {
                        startSendIntentRecovery(bubbleId, intentId)
                    }
                }
                return@launch
            }
            delay(minOf(12000L, remaining))
            val state = pending.firstOrNull { it.id == bubbleId }?.deliveryStatus?.state
            if (!AgentSendDeliveryTimeout.shouldFailPendingSend(
                    state == CodexDeliveryState.Confirming,
                    false,
                    lastProgressAt,
                    sentAt,
                    now(),
                )
            ) return@launch
            if (settleUncertainDelivery(bubbleId)) {
                val intentId = sendIntentIds[bubbleId]
                if (intentId != null) {
                    startSendIntentRecovery(bubbleId, intentId)
                }
            } else {
                armDeliveryTimeout(bubbleId)
            }
        }
    }

    fun onForeground() {
        // Returning to the foreground resumes sends, media, settings, observation and accessory;
        // for existing sessions it restarts sync and history recovery too.
        resumeWaitingSends()
        recoverLoadedMedia()
        modelSettings.refresh()
        observationAttached = true
        publishObservation(_observation.value.disconnected())
        accessoryAdapter.start()
        if (sessionId.isEmpty()) return
        if (sessionId == "new") {
            startAtomicCreateRecovery()
            return
        }
        resumePendingIntentReconciliation()
        streamJob?.cancel()
        startSync()
        startHistorySignals()
        reconcileRetry?.cancel()
        reconcileRetry = null
        noteHistoryRecoverySignal()
        // The recovery coroutine works on the session that was current when it started.
        val target = sessionId
        viewModelScope.launch {
            recoverHistoryKeyIfPending(target)
            runCatching { reconcile() }
            recoverPendingControl()
        }
    }

    /**
     * Starts polls for known send intents that have no running job.
     */
    private fun resumePendingIntentReconciliation() {
        sendIntentIds.forEach { (bubbleId, intentId) ->
            if (sendIntentRecoveryJobs[bubbleId] == null) {
                startSendIntentRecovery(bubbleId, intentId, forceRestart = false)
            }
        }
    }

    /**
     * Writes the state name to the intent record and to the stored create when it belongs to this
     * bubble. Returns true when no stored copy exists or every write succeeded.
     */
    private fun persistDeliveryStatus(bubbleId: String, status: CodexDeliveryStatus): Boolean {
        val state = status.state.name.replaceFirstChar(Char::lowercase)
        val intentId = sendIntentIds[bubbleId] ?: createIntentIds[bubbleId]
        // Whether a persisted copy of this bubble was found, and whether every write to it succeeded.
        var found: Boolean
        var saved: Boolean
        if (intentId != null) {
            val userId = api.currentUserIdForStorage()
            saved = userId != null &&
                e2ePendingSendStore.updateDeliveryState(userId, engine, intentId, state, status.checkAgainAvailable)
            found = true
        } else {
            found = false
            saved = true
        }
        val atomicIntentId = synchronized(atomicCreatePreferencesLock) {
            if (atomicCreatePrefs.getString("bubbleId", null) != bubbleId) return@synchronized null
            saved = atomicCreatePrefs.edit()
                .putString("deliveryState", state)
                .putBoolean("checkAgainAvailable", status.checkAgainAvailable)
                .commit() && saved
            found = true
            atomicCreatePrefs.getString("intentId", null)
        }
        // The atomic create may be stored under an intent that is not tracked in the maps.
        if (atomicIntentId != null && atomicIntentId != sendIntentIds[bubbleId] &&
            atomicIntentId != createIntentIds[bubbleId]
        ) {
            api.currentUserIdForStorage()?.let { userId ->
                e2ePendingSendStore.updateDeliveryState(userId, engine, atomicIntentId, state, status.checkAgainAvailable)
            }
        }
        return !found || saved
    }

    /**
     * Stores the attempt, sets its delivery state, then removes other records of the same bubble.
     * False when not signed in or storage refused.
     */
    internal fun persistPendingSend(
        intentId: String, bubbleId: String, targetSessionId: String, targetCwd: String,
        text: String, deliveryStatus: CodexDeliveryStatus = CodexDeliveryStatus.confirming,
    ): Boolean {
        val userId = api.currentUserIdForStorage() ?: return false
        val enqueue = e2ePendingSendStore.enqueue(userId, engine, E2EPendingSendStore.Record(
            id = intentId,
            blockId = bubbleId,
            sessionId = targetSessionId,
            cwd = targetCwd,
            text = text,
            createdAt = now(),
            deliveryState = deliveryStatus.state.name.replaceFirstChar(Char::lowercase),
            checkAgainAvailable = deliveryStatus.checkAgainAvailable,
            canonicalEntryFloor = pending.firstOrNull { it.id == bubbleId }?.canonicalEntryFloor,
        ))
        if (enqueue != E2EPendingSendStore.EnqueueResult.Stored) return false
        val stored = e2ePendingSendStore.updateDeliveryState(
            userId, engine, intentId,
            deliveryStatus.state.name.replaceFirstChar(Char::lowercase),
            deliveryStatus.checkAgainAvailable,
        )
        // Drop any other intents persisted for the same bubble.
        if (stored) removePersistedPendingSends(bubbleId, exceptIntentId = intentId)
        return stored
    }

    fun removePersistedPendingSend(bubbleId: String) {
        removePersistedPendingSends(bubbleId, exceptIntentId = null)
    }

    private fun removePersistedIntent(intentId: String) {
        val userId = api.currentUserIdForStorage() ?: return
        e2ePendingSendStore.remove(userId, engine, intentId)
    }

    /**
     * Keeps the given intent's record, if any.
     */
    private fun removePersistedPendingSends(bubbleId: String, exceptIntentId: String?) {
        val userId = api.currentUserIdForStorage() ?: return
        e2ePendingSendStore.records(userId, engine)
            .filter { it.blockId == bubbleId && it.id != exceptIntentId }
            .forEach { e2ePendingSendStore.remove(userId, engine, it.id) }
    }

    /**
     * Unknown states restore as confirming; waiting bubbles without metadata are treated as
     * possibly handed off.
     */
    private fun restoredDeliveryStatus(
        state: String?, checkAgainAvailable: Boolean, bubbleId: String,
    ): CodexDeliveryStatus = when (state) {
        "delivered" -> CodexDeliveryStatus.delivered
        "unconfirmed" -> CodexDeliveryStatus.unconfirmed(checkAgainAvailable)
        "waitingForConnection" -> CodexDeliveryStatus.waitingForConnection.copy(
            handOffUnknown = api.currentUserIdForStorage()
                ?.let { deliveryMeta.get(it, bubbleId).handOffUnknown } ?: true)
        "failedRetryable", "cloudQueued" -> CodexDeliveryStatus.failedRetryable
        else -> CodexDeliveryStatus.confirming
    }

    // A confirming new-session attempt becomes a retry card once the confirm
    // policy says it has waited long enough since it was dispatched (or created).
    private fun restoredNewAttemptStatus(
        targetSessionId: String, status: CodexDeliveryStatus, createdAt: Long, bubbleId: String,
    ): CodexDeliveryStatus {
        // A confirming new-session attempt becomes an unconfirmed, checkable card once the confirm
        // policy says its wait since dispatch or creation is over.
        if (targetSessionId == "new" && status.state == CodexDeliveryState.Confirming) {
            val progress = api.currentUserIdForStorage()
                ?.let { deliveryMeta.get(it, bubbleId) }
            val ownershipStartedAt = progress?.dispatchedAtMs ?: createdAt
            if (CodexDeliveryConfirmPolicy.shouldPaintRetryCard(ownershipStartedAt, now(), false)) {
                return CodexDeliveryStatus.unconfirmed(checkAgainAvailable = true)
            }
        }
        return status
    }

    /**
     * Restores stored attempts for this session and cwd, skipping the stored create and attempts
     * owned by another new page. Waiting ones keep their intent; those still open are polled.
     */
    private fun restorePendingSends(targetSessionId: String, targetCwd: String) {
        val userId = api.currentUserIdForStorage() ?: return
        val atomicIntentId = atomicCreatePrefs.getString("intentId", null)
        val restored = e2ePendingSendStore.records(userId, engine)
        for (record in restored) {
            if (record.id == atomicIntentId ||
                record.sessionId != targetSessionId || record.cwd != targetCwd
            ) continue
            val id = record.id
            val bubbleId = record.blockId
            val text = record.text
            if (id.isEmpty() || bubbleId.isEmpty() || text.isEmpty()) continue
            if (targetSessionId == "new" && !ownsNewAttempt(bubbleId)) continue
            val deliveryStatus = restoredNewAttemptStatus(
                targetSessionId,
                restoredDeliveryStatus(record.deliveryState, record.checkAgainAvailable, bubbleId),
                record.createdAt, bubbleId,
            )
            if (pending.none { it.id == bubbleId }) {
                pending.add(PendingBubble(
                    bubbleId, text, deliveryStatus, canonicalEntryFloor = record.canonicalEntryFloor,
                    failureReason = deliveryMeta.get(userId, bubbleId).failureReason,
                    sentAt = record.createdAt,
                ))
            }
            if (targetSessionId == "new") {
                restoredCreateBubbleIds.add(bubbleId)
                // A restored attempt that cannot be retried keeps new creates blocked.
                if (!deliveryStatus.allowsRetry) atomicCreateInFlight = true
            }
            if (deliveryStatus.isWaitingForConnection) {
                if (targetSessionId == "new") createIntentIds[bubbleId] = id
                else sendIntentIds[bubbleId] = id
            } else if (
                deliveryStatus.state !in setOf(
                    CodexDeliveryState.FailedRetryable, CodexDeliveryState.Delivered,
                ) && (
                    deliveryStatus.state != CodexDeliveryState.Unconfirmed ||
                        deliveryStatus.checkAgainAvailable
                )
            ) {
                sendIntentIds[bubbleId] = id
                startSendIntentRecovery(bubbleId, id)
            }
        }
        resumeWaitingSends()
    }

    /**
     * Stores the create under fixed keys only when no other create is stored, then stores a
     * matching pending send; if that fails the create is removed again.
     */
    fun persistPendingAtomicCreate(
        intentId: String, bubbleId: String, cwd: String, text: String,
    ): Boolean {
        atomicCreateInFlight = true
        val persisted = synchronized(atomicCreatePreferencesLock) {
            val existing = atomicCreatePrefs.getString("intentId", null)
            if (existing != null && existing != intentId) return@synchronized false
            atomicCreatePrefs.edit()
            .putString("intentId", intentId)
            .putString("bubbleId", bubbleId)
            .putString("cwd", cwd)
            .putString("text", text)
            .putLong("createdAt", now())
            .putString("deliveryState", "confirming")
            .putBoolean("checkAgainAvailable", false)
            .commit()
        }
        if (!persisted) {
            atomicCreateInFlight = atomicCreatePrefs.contains("intentId")
            return false
        }
        if (!persistPendingSend(
                intentId, bubbleId, targetSessionId = "new", targetCwd = cwd,
                text = text, deliveryStatus = CodexDeliveryStatus.confirming)) {
            removePersistedIntent(intentId)
            clearPendingAtomicCreate(intentId)
            return false
        }
        removePersistedPendingSends(bubbleId, exceptIntentId = intentId)
        return true
    }

    /**
     * Moves a stored create into the pending-send records with the given status, then frees the
     * create slot.
     */
    fun archivePendingAtomicCreate(
        status: CodexDeliveryStatus, expectedIntentId: String,
    ): Boolean {
        val snapshot = atomicCreateSnapshot(expectedIntentId) ?: return false
        val archived = persistPendingSend(
            intentId = snapshot.intentId, bubbleId = snapshot.bubbleId,
            targetSessionId = "new", targetCwd = snapshot.cwd,
            text = snapshot.text, deliveryStatus = status,
        )
        if (!archived) return false
        clearPendingAtomicCreate(snapshot.intentId)
        return true
    }

    /**
     * Clears only the record holding the expected intent, so a newer create is never removed.
     */
    fun clearPendingAtomicCreate(expectedIntentId: String): Boolean {
        val cleared = synchronized(atomicCreatePreferencesLock) {
            if (atomicCreatePrefs.getString("intentId", null) != expectedIntentId)
            return@synchronized false
            atomicCreatePrefs.edit()
            .remove("intentId")
            .remove("bubbleId")
            .remove("cwd")
            .remove("text")
            .remove("createdAt")
            .remove("deliveryState")
            .remove("checkAgainAvailable")
            .commit()
        }
        if (cleared) atomicCreateInFlight = false
        return cleared
    }

    fun editQueued(itemId: String, content: String) {
        viewModelScope.launch {
            runCatching { api.codexQueueEdit(sessionId, itemId, content) }
                .onFailure { _transientError.value = L10n.codexQueueActionFailed }
        }
    }

    fun deleteQueued(itemId: String) {
        // The item is removed locally before the server call; a failure only shows a notice.
        _queue.value = _queue.value.filter { it.id != itemId }
        viewModelScope.launch {
            runCatching { api.codexQueueDelete(sessionId, itemId) }
                .onFailure { _transientError.value = L10n.codexQueueActionFailed }
        }
    }

    fun closeQueue() {
        _queue.value = emptyList()
        viewModelScope.launch {
            runCatching { api.codexQueueClose(sessionId) }
                .onFailure { _transientError.value = L10n.codexQueueActionFailed }
        }
    }

    fun steerQueued(itemId: String) {
        // Without live steering, only a queued item that can resume may be steered.
        if (!queueCanSteer && _queue.value.none { it.id == itemId && it.canResume }) {
            _transientError.value = L10n.codexQueueSteerUnavailable
            return
        }
        viewModelScope.launch {
            runCatching { api.codexQueueSteer(sessionId, itemId) }
                .onFailure { _transientError.value = L10n.codexQueueActionFailed }
        }
    }

    fun steerLive(content: String) {
        // Live steering needs the queue's permission; each request gets a new id.
        if (!queueCanSteer) {
            _transientError.value = L10n.codexQueueSteerUnavailable
            return
        }
        viewModelScope.launch {
            runCatching { api.codexSteerLive(sessionId, content, UUID.randomUUID().toString()) }
                .onFailure { _transientError.value = L10n.codexQueueActionFailed }
        }
    }

    /**
     * Refuses requests that cannot be answered now; native question requests go through
     * submitControl, others through the answer endpoint.
     */
    fun answerQuestion(controlRequestId: String, answers: Map<String, List<String>>) {
        val request = controlRequest(controlRequestId) ?: return
        if (!request.canAnswerCodexQuestion(_observation.value)) return
        val draft = _questionDrafts.value[controlRequestId]
        if (draft != null && draft.unconfirmed) {
            // The draft is stale; re-sync the pending control instead of answering it.
            viewModelScope.launch { recoverPendingControl() }
            return
        }
        val input = runCatching { JSONObject(request.inputJson) }.getOrNull()
        if (input == null) {
            accessoryAdapter.answerFailed(request)
            _transientError.value = L10n.codexNotDelivered
            return
        }
        val codexControl = input.optJSONObject("codexControl")
        if (codexControl?.optString("method") == "item/tool/requestUserInput") {
            submitControl(request, codexQuestionResponse(input, answers), false)
        } else {
            // Non-native questions go through the REST answer endpoint, answers joined by commas.
            viewModelScope.launch {
                runCatching {
                    api.ccAnswer(
                        sessionId,
                        request.controlRequestId,
                        reconstructInput(request.questions),
                        answers.mapValues { it.value.joinToString(",") },
                        engine,
                    )
                }.onSuccess {
                    resolveControl(request.controlRequestId)
                }.onFailure {
                    _transientError.value = L10n.codexNotDelivered
                }
            }
        }
    }

    fun answerPermission(controlRequestId: String, allow: Boolean, decision: String = "accept") {
        // The phone must claim the answer first, so the accessory cannot answer it too.
        val request = controlRequest(controlRequestId) ?: return
        if (!accessoryAdapter.claimPhoneAnswer(request)) return
        if (!allow) {
            submitControl(request, null, true, request)
            return
        }
        val codexControl = JSONObject(request.inputJson).optJSONObject("codexControl")
        val params = codexControl?.optJSONObject("params") ?: JSONObject()
        // The response shape depends on which Codex approval method issued the request.
        val response = when (codexControl?.optString("method")) {
            "mcpServer/elicitation/request" -> JSONObject()
                .put("action", "accept")
                .put("content", JSONObject.NULL)
                .put("_meta", params.opt("_meta") ?: JSONObject.NULL)
            "item/commandExecution/requestApproval", "item/fileChange/requestApproval" ->
                JSONObject().put("decision", decision)
            "item/permissions/requestApproval" -> JSONObject()
                .put("permissions", params.optJSONObject("permissions") ?: JSONObject())
                .put("scope", if (decision == "acceptForSession") "session" else "turn")
            else -> JSONObject().put("allow", true)
        }
        submitControl(request, response, false, request)
    }

    internal fun answerControlFromAccessory(prompt: CCFrame.ControlRequest, allow: Boolean) {
        if (controlRequest(prompt.controlRequestId) == null) {
            accessoryAdapter.answerFailed(prompt)
            return
        }
        submitControl(prompt, if (allow) JSONObject().put("decision", "accept") else null, !allow, prompt)
    }

    /**
     * Coerces each value to the schema type: "3.5" for a number gives 3.5, "a, b" for an array
     * gives ["a","b"], and an unparseable number is left out.
     */
    fun answerMcpForm(controlRequestId: String, values: Map<String, String>) {
        val request = controlRequest(controlRequestId) ?: return
        val codexControl = JSONObject(request.inputJson).optJSONObject("codexControl") ?: return
        val params = codexControl.optJSONObject("params") ?: return
        val properties = params.optJSONObject("requestedSchema")?.optJSONObject("properties") ?: JSONObject()
        val content = JSONObject()
        for ((key, value) in values) {
            // Coerce each form value to the type declared in the requested schema;
            // unparseable numbers are left out.
            val type = properties.optJSONObject(key)?.optString("type", "string") ?: "string"
            val coerced: Any = when (type) {
                "number" -> value.toDoubleOrNull() ?: continue
                "integer" -> value.toIntOrNull() ?: continue
                "boolean" -> value.equals("true", ignoreCase = true)
                "array" -> JSONArray(value.split(",").map { it.trim() }.filter { it.isNotEmpty() })
                else -> value
            }
            content.put(key, coerced)
        }
        submitControl(
            request,
            JSONObject()
                .put("action", "accept")
                .put("content", content)
                .put("_meta", params.opt("_meta") ?: JSONObject.NULL),
            false,
        )
    }

    /**
     * Refuses a second submit of the same request. The draft is durably marked unconfirmed before
     * sending, and the response id is reused. Success resolves; unconfirmed keeps the request;
     * rejections renew the response id.
     */
    private fun submitControl(
        prompt: CCFrame.ControlRequest,
        response: JSONObject?,
        deny: Boolean,
        accessoryPrompt: CCFrame.ControlRequest? = null,
    ) {
        if (_controls.value.submittingIds.contains(prompt.controlRequestId)) {
            accessoryPrompt?.let(accessoryAdapter::answerFailed)
            return
        }
        _controls.value = _controls.value.submitting(prompt.controlRequestId)
        // If the mark cannot be saved the answer is not sent, since its identity could not be
        // kept.
        if (!setQuestionUnconfirmed(prompt.controlRequestId, true, true)) {
            _controls.value = _controls.value.retryable(prompt.controlRequestId)
            accessoryPrompt?.let(accessoryAdapter::answerFailed)
            return
        }
        val responseId = controlResponseIds.getOrPut(prompt.controlRequestId) {
            UUID.randomUUID().toString()
        }
        viewModelScope.launch {
            runCatching {
                api.codexRespondControl(
                    sessionId = sessionId,
                    controlRequestId = prompt.controlRequestId,
                    idempotencyKey = responseId,
                    action = if (deny) "deny" else "answer",
                    response = response,
                    message = when {
                        !deny -> null
                        prompt.isCodexMessageQuestion() -> L10n.codexQuestionSkip
                        else -> L10n.codexDenyLabel
                    },
                    routeEvidence = prompt.routeEvidenceJson?.let(::JSONObject),
                )
            }.onSuccess { result ->
                if (result.ok && result.status != "unconfirmed") {
                    accessoryPrompt?.let(accessoryAdapter::answerSucceeded)
                    resolveControl(prompt.controlRequestId)
                } else if (result.status == "unconfirmed") {
                    accessoryPrompt?.let(accessoryAdapter::answerFailed)
                    _transientError.value = L10n.codexResponseUnconfirmed
                } else {
                    accessoryPrompt?.let(accessoryAdapter::answerFailed)
                    renewQuestionResponse(prompt.controlRequestId, responseId)
                    _transientError.value = result.error ?: result.status
                }
            }.onFailure { error ->
                when {
                    isRetryableCodexControlResponse(error) -> {
                        accessoryPrompt?.let(accessoryAdapter::answerFailed)
                        renewQuestionResponse(prompt.controlRequestId, responseId)
                        _transientError.value = L10n.codexNotDelivered
                    }
                    isInactiveCodexControlResponse(error) -> {
                        accessoryPrompt?.let(accessoryAdapter::answerSucceeded)
                        resolveControl(prompt.controlRequestId)
                        _transientError.value = "This Codex request is no longer active."
                    }
                    else -> {
                        accessoryPrompt?.let(accessoryAdapter::answerFailed)
                        _transientError.value = L10n.codexNotDelivered
                    }
                }
            }
            // After every outcome the submitting mark is lifted through retryable.
            _controls.value = _controls.value.retryable(prompt.controlRequestId)
        }
    }

    private fun controlRequest(id: String): CCFrame.ControlRequest? =
        _controls.value.requests.firstOrNull { it.controlRequestId == id }

    /**
     * Resolving clears the request, its draft, its response id and its accessory prompt.
     */
    private fun resolveControl(id: String) {
        _controls.value = _controls.value.resolve(id)
        discardQuestionDraft(id)
        controlResponseIds.remove(id)
        accessoryAdapter.promptGone(id)
        publishAccessoryStatus()
    }

    fun skipQuestion(controlRequestId: String) {
        // Only message questions answerable now, without an unconfirmed answer pending, are
        // skipped.
        val prompt = controlRequest(controlRequestId) ?: return
        if (prompt.isCodexMessageQuestion() && prompt.canAnswerCodexQuestion(_observation.value)) {
            if (_questionDrafts.value[controlRequestId]?.unconfirmed == true) return
            submitControl(prompt, null, deny = true)
        }
    }

    /**
     * Reads open controls from the server, removes local ones the server no longer lists (unless
     * they changed since the read began), and re-adds server ones with drafts and response ids.
     */
    private suspend fun recoverPendingControl() {
        val recoveredSessionId = sessionId
        if (recoveredSessionId.isEmpty() || recoveredSessionId == "new") return
        val attemptedBaseline = _controls.value
        val records = runCatching {
            api.getCodexPendingControls(recoveredSessionId)
        }.getOrNull() ?: return
        if (sessionId != recoveredSessionId) return

        val observedOpenIds = records.map { it.controlRequestId }.toSet()
        val afterReconciliation = _controls.value.reconcileMissing(observedOpenIds, attemptedBaseline)
        val reconciledAway = _controls.value.requests
            .map { it.controlRequestId }
            .toSet() - afterReconciliation.requests.map { it.controlRequestId }.toSet()
        _controls.value = afterReconciliation
        reconciledAway.forEach { controlId ->
            controlResponseIds.remove(controlId)
            discardQuestionDraft(controlId)
            accessoryAdapter.promptGone(controlId)
        }

        for (record in records) {
            // Requests changed locally since the baseline are left as they are.
            if (_controls.value.changedSince(record.controlRequestId, attemptedBaseline)) continue
            if (!(record.state in setOf("open", "answering", "unconfirmed"))) {
                resolveControl(record.controlRequestId)
                continue
            }
            val prompt = CCFrame.ControlRequest(
                controlRequestId = record.controlRequestId,
                toolName = "Codex",
                inputJson = record.displayPayload.toString(),
                questions = decodeControlQuestions(record.displayPayload),
                routeEvidenceJson = record.routeEvidence?.toString(),
            )
            _controls.value = _controls.value.receive(prompt)
            if (controlRequest(prompt.controlRequestId) != null) {
                if (!prompt.isCodexMessageQuestion()) accessoryAdapter.present(prompt)
                ensureQuestionDraft(prompt)
                if (!_controls.value.submittingIds.contains(record.controlRequestId)) {
                    // An open request whose answer was unconfirmed gets a fresh response id;
                    // otherwise the unconfirmed mark follows the server state.
                    if (record.state == "open" && _questionDrafts.value[record.controlRequestId]?.unconfirmed == true) {
                        renewQuestionResponse(record.controlRequestId)
                    } else {
                        setQuestionUnconfirmed(record.controlRequestId, record.state != "open")
                    }
                }
                controlResponseIds.putIfAbsent(
                    record.controlRequestId,
                    _questionDrafts.value[record.controlRequestId]?.responseId ?: UUID.randomUUID().toString(),
                )
            }
        }
        publishAccessoryStatus()
    }

    // Drafts are only keyed while the interrupt store generation and account still match.
    private fun questionDraftKey(id: String): String? =
        if (interruptStoreGeneration == CodexInterruptStore.generation &&
            interruptAccountId == api.currentUserIdForStorage()
        ) {
            interruptStorageKey()?.let { "question:$it:$id" }
        } else {
            null
        }

    private fun ensureQuestionDraft(prompt: CCFrame.ControlRequest) {
        // Loads the stored draft once per request; requests without questions have none.
        if (prompt.questions.isEmpty() || _questionDrafts.value.containsKey(prompt.controlRequestId)) return
        val key = questionDraftKey(prompt.controlRequestId) ?: return
        val draft = runCatching {
            interruptPreferences.getString(key, null)?.let { CodexQuestionDraft.decode(JSONObject(it)) }
        }.getOrNull() ?: CodexQuestionDraft()
        saveQuestionDraft(prompt.controlRequestId, draft)
    }

    /**
     * Publishes the draft and stores it with secret answers left out by encode. Durable saves
     * commit and fail loudly; others apply. False when the request or key is gone or storage
     * failed.
     */
    internal fun saveQuestionDraft(
        id: String,
        draft: CodexQuestionDraft,
        durable: Boolean = false
    ): Boolean {
        val request = controlRequest(id) ?: return false
        val key = questionDraftKey(id) ?: return false
        _questionDrafts.value = _questionDrafts.value + (id to draft)
        val secretKeys = request.questions
            .filter { it.isSecret }
            .map { it.codexAnswerKey }
            .toSet()
        val saved = runCatching {
            val editor = interruptPreferences.edit()
                .putString(key, draft.encode(secretKeys).toString())
            val storedDrafts = interruptPreferences.all
                .filterKeys { it.startsWith("question:") }
            // Keep at most 128 stored drafts by evicting the least recently updated ones.
            if (storedDrafts.size >= 128 && !storedDrafts.containsKey(key)) {
                // With 128 stored and a new key, 1 draft is evicted (128 − 127), leaving 127 plus
                // the new one.
                storedDrafts.entries
                    .sortedBy { entry ->
                        runCatching {
                            JSONObject(entry.value as? String ?: "{}").optLong("updatedAt")
                        }.getOrDefault(0L)
                    }
                    .take(storedDrafts.size - 127)
                    .forEach { editor.remove(it.key) }
            }
            if (durable) {
                check(editor.commit()) { "Cannot preserve question response identity" }
            } else {
                editor.apply()
            }
            true
        }
        saved.onFailure {
            _transientError.value = L10n.codexNotDelivered
        }
        return saved.getOrDefault(false)
    }

    private fun setQuestionUnconfirmed(id: String, value: Boolean, durable: Boolean = false): Boolean {
        // No draft counts as success, so requests without questions are not blocked.
        val draft = _questionDrafts.value[id] ?: return true
        return saveQuestionDraft(id, draft.copy(unconfirmed = value), durable)
    }

    private fun renewQuestionResponse(id: String, rejectedResponseId: String? = null) {
        // A rejection for an older response id is ignored.
        if (rejectedResponseId != null && controlResponseIds[id] != rejectedResponseId) return
        _controls.value = _controls.value.retryable(id)
        val responseId = UUID.randomUUID().toString()
        controlResponseIds[id] = responseId
        _questionDrafts.value[id]?.let { draft ->
            saveQuestionDraft(id, draft.copy(responseId = responseId, unconfirmed = false))
        }
    }

    private fun discardQuestionDraft(id: String) {
        // The in-memory draft is always removed; the stored one only when a key can be built.
        _questionDrafts.value = _questionDrafts.value - id
        val key = questionDraftKey(id) ?: return
        runCatching {
            interruptPreferences.edit().remove(key).apply()
        }
    }

    private fun decodeControlQuestions(input: JSONObject): List<CCQuestion> {
        // Questions come from the top level or from the control params; a missing list gives none.
        val questions = input.optJSONArray("questions")
            ?: input.optJSONObject("codexControl")?.optJSONObject("params")?.optJSONArray("questions")
            ?: JSONArray()
        return (0 until questions.length()).mapNotNull { index ->
            val question = questions.optJSONObject(index) ?: return@mapNotNull null
            val options = question.optJSONArray("options") ?: JSONArray()
            // Null header, description and id stay null instead of turning into "null".
            CCQuestion(
                question.optString("question", ""),
                if (question.isNull("header")) null else question.optString("header", null),
                question.optBoolean("multiSelect", false),
                (0 until options.length()).mapNotNull { optionIndex ->
                    val option = options.optJSONObject(optionIndex) ?: return@mapNotNull null
                    CCOption(
                        option.optString("label", ""),
                        if (option.isNull("description")) null else option.optString("description", null),
                        null
                    )
                },
                if (question.isNull("id")) null else question.optString("id", null),
                question.optBoolean("isOther", false),
                question.optBoolean("isSecret", false)
            )
        }
    }

    fun answerTermPrompt(optionIndex: Int) {
        val prompt = _pendingTermPrompt.value ?: return
        // The phone must claim the prompt first, so the accessory cannot answer it too.
        if (!accessoryAdapter.claimPhoneAnswer(prompt)) return
        deliverTermPromptAnswer(prompt, optionIndex)
    }

    internal fun answerTermPromptFromAccessory(prompt: CCFrame.TermPrompt, optionIndex: Int) {
        if (_pendingTermPrompt.value?.promptId != prompt.promptId) {
            accessoryAdapter.answerFailed(prompt)
            return
        }
        deliverTermPromptAnswer(prompt, optionIndex)
    }

    private fun deliverTermPromptAnswer(prompt: CCFrame.TermPrompt, optionIndex: Int) {
        // The prompt is cleared before sending and put back if the send fails.
        _pendingTermPrompt.value = null
        publishAccessoryStatus()
        viewModelScope.launch {
            runCatching {
                api.ccTermPromptAnswer(prompt.termId, sessionId, prompt.promptId, optionIndex, engine)
            }.onSuccess {
                accessoryAdapter.answerSucceeded(prompt)
            }.onFailure {
                // Put the prompt back so it can be answered again.
                accessoryAdapter.answerFailed(prompt)
                _pendingTermPrompt.value = prompt
                publishAccessoryStatus()
            }
        }
    }

    fun answerAsk(answers: Map<String, String>) {
        // The ask is hidden at once and restored on failure unless another ask arrived meanwhile.
        val ask = _activeAsk.value ?: return
        _activeAsk.value = null
        viewModelScope.launch {
            runCatching {
                api.ccAnswerAskUser(ask.requestId, answers, engine = engine)
            }.onFailure {
                if (_activeAsk.value == null) _activeAsk.value = ask
                _transientError.value = L10n.codexNotDelivered
            }
        }
    }

    fun dismissAsk() {
        val ask = _activeAsk.value ?: return
        _activeAsk.value = null
        viewModelScope.launch {
            runCatching {
                api.ccAnswerAskUser(
                    requestId = ask.requestId,
                    answers = null,
                    dismissed = true,
                    engine = engine
                )
            }
        }
    }

    @Throws(JSONException::class)
    private fun reconstructInput(questions: List<CCQuestion>): JSONObject {
        val arr = JSONArray()
        questions.forEach { q ->
            val opts = JSONArray().apply {
                q.options.forEach { opt ->
                    put(JSONObject().apply {
                        put("label", opt.label)
                        opt.description?.let { put("description", it) }
                        opt.preview?.let { put("preview", it) }
                    })
                }
            }
            arr.put(JSONObject().apply {
                put("question", q.question)
                q.header?.let { put("header", it) }
                put("multiSelect", q.multiSelect)
                put("options", opts)
            })
        }
        val obj = JSONObject().apply { put("questions", arr) }
        return obj
    }

    override fun onCleared() {
        // Cancels every job this model started, stops the accessory and resets watch tracking.
        super.onCleared()
        cleared = true
        _paperRefreshState.value = CodexManualRefreshState.Idle
        cancelMediaRefreshes()
        accessoryAdapter.stop()
        streamJob?.cancel()
        watchdogJob?.cancel()
        keepaliveJob?.cancel()
        transcriptCatchUp.reset()
        transcriptWatch.reset()
        reconcileRead?.cancel()
        reconcileRead = null
        reconcileRetry?.cancel()
        reconcileRetry = null
        atomicCreateRecoveryJob?.cancel()
    }

    /** Stops all session work, marks the observation disconnected and
     *  releases the server watch for the session. */
    fun detach() {
        // Unlike onCleared, this also marks the observation disconnected, publishes an idle
        // accessory state, cancels send polls and the reachability collector, and releases the
        // watch lease.
        modelSettings.disconnected()
        threadGoal.disconnected()
        cancelMediaRefreshes()
        observationAttached = false
        interruptRecoveryJob?.cancel()
        interruptRetryJob?.cancel()
        publishObservation(_observation.value.disconnected())
        accessoryAdapter.stop()
        accessoryManager.publishAgentStatus(
            source = AccessoryAgentSource.CODEX,
            sessionKey = sessionId,
            state = AccessoryAgentState.IDLE,
            sharedLabel = null
        )
        streamJob?.cancel()
        watchdogJob?.cancel()
        keepaliveJob?.cancel()
        historySignalsJob?.cancel(); historySignalsJob = null
        transcriptCatchUp.reset()
        transcriptWatch.reset()
        reconcileRead?.cancel(); reconcileRead = null
        reconcileRetry?.cancel(); reconcileRetry = null
        windowJob?.cancel(); windowJob = null
        sendIntentRecoveryJobs.values.forEach { it.cancel() }
        sendIntentRecoveryJobs.clear()
        atomicCreateRecoveryJob?.cancel()
        atomicCreateRecoveryJob = null
        waitingSignalsJob?.cancel(); waitingSignalsJob = null
        waitingResumeJob?.cancel(); waitingResumeJob = null
        releaseWatch()
    }

    /** Takes a shared watch lease on the session; empty and "new" ids are skipped. */
    private suspend fun watchSession(id: String) {
        // Notes the request for overdue tracking, then takes the shared lease.
        if (id.isEmpty() || id == "new") return
        transcriptWatch.requested(now())
        CodexWatchLeases.shared.watch(engine, id) { api.ccWatch(id, engine) }
    }

    private fun releaseWatch() {
        // Releases the shared lease; empty and "new" ids have none.
        val id = sessionId
        if (id.isEmpty() || id == "new") return
        CodexWatchLeases.shared.release(engine, id) { api.ccUnwatch(id, engine) }
    }

    /** Follows phone connectivity; a collector that is still active is kept. */
    private fun startWaitingSignals() {
        if (waitingSignalsJob?.isActive == true) return
        waitingSignalsJob = viewModelScope.launch {
            PhoneNetworkReachability.online(appContext).collect(WaitingSignalCollector(this@CodexSessionViewModel))
        }
    }

    // ── Block conversion (memoized per entry version) ────────────────────
    private fun committedBlocks(): List<CodexBlock> {
        // Rebuilds rows only when entriesVersion moved since the memo.
        if (committedMemoVersion == entriesVersion) return committedMemo
        val rows = committedRows.rows(entries, committedStartIndex, sessionId)
        committedMemo = rows
        committedMemoVersion = entriesVersion
        return rows
    }

    /**
     * Publishes the full screen state: committed rows or frozen paper, pending bubbles, tagged
     * live messages, reasoning summaries, streaming text, queued rows and working flags. It
     * returns early during frame replay.
     */
    internal fun rebuild() {
        // Keep the retry ticker running while any bubble waits for a connection.
        if (pending.any { it.deliveryStatus.isWaitingForConnection }) networkRetryTicker.kick()
        // During replay the single rebuild after replay publishes everything.
        if (replayingPaperFrames) return
        streamRebuild.published()
        _turnWasInterrupted.value =
            _observation.value.showsContinue && !hasPendingTurnSubmission()

        _isWorking.value =
            if (_observation.value.snapshot != null) _observation.value.running else isWorkingTurn
        // While a detached tail is held, pending, live and queued rows are left out.
        val detachedPaper = detachedTail != null
        // Pending bubbles become user rows; a failure detail shows only on failed retryable
        // bubbles.
        val visiblePending = if (detachedPaper) emptyList() else pending.flatMap { bubble ->
            CodexPendingAttachmentDisplay.pendingRows(
                CodexBlock(
                id = bubble.id,
                kind = CodexBlockKind.User,
                text = bubble.text,
                deliveryStatus = bubble.deliveryStatus,
                deliveryCheckInProgress = bubble.deliveryCheckInProgress,
                failureDetail = bubble.failureDetail.takeIf {
                    bubble.deliveryStatus.state == CodexDeliveryState.FailedRetryable
                },
                deliveryFailureReason = bubble.failureReason,
                sentAt = bubble.sentAt
            )
            )
        }
        // While history is held, the frozen rows are shown instead of the live committed ones.
        val frozen = heldCommittedPaper ?: committedBlocks()
        val committed = frozen + visiblePending
        val materializedLiveSubagents = if (detachedPaper) {
            emptyList()
        } else {
            liveSubagents.values.toList()
        }
        // Prefer the snapshot's active turn, falling back to its turn id.
        val activeTurnId = _observation.value.snapshot?.activeTurnId
            ?: _observation.value.snapshot?.turnId
        // Set when the committed page starts past the first entry and holds no user prompt.
        val liveContinuationAlreadyCommitted = committedStartIndex > 0
            && entries.none { entry -> entry.kind == "user_text" }
        // Whether the current turn has assistant entries still missing their uuid, passed to merge
        // as pending metadata.
        val conversationCommitted = firstMissingTaggedMessageIndex() != null
        val taggedLive = taggedMessages.merge(
            committed,
            materializedLiveSubagents,
            activeTurnId,
            liveContinuationAlreadyCommitted,
            metadataPending = conversationCommitted
        )
        val all = taggedLive.toMutableList()
        // A live reasoning summary is hidden once a committed entry carries the same id or text.
        val committedSummaryUuids =
            entries.mapNotNull { if (it.kind == "reasoning_summary") it.uuid else null }.toSet()
        val committedSummaryTexts =
            entries.mapNotNull { if (it.kind == "reasoning_summary") it.text else null }.toSet()
        if (!detachedPaper) liveReasoningSummaries.values.forEach { row ->
            if (row.id.removePrefix("rs-") !in committedSummaryUuids &&
                row.text !in committedSummaryTexts
            ) {
                all.add(row)
            }
        }
        if (!detachedPaper) streamThinking.forEach { (key, b) ->
            if (b.isNotBlank()) all.add(CodexBlock(id = "stream-think-$key", kind = CodexBlockKind.Thinking, text = b.toString(), isStreaming = true))
        }
        if (!detachedPaper) streamText.forEach { (key, b) ->
            if (b.isNotBlank()) all.add(CodexBlock(id = "stream-asst-$key", kind = CodexBlockKind.Assistant, text = b.toString(), isStreaming = true))
        }
        if (!detachedPaper) _queue.value.forEach { q ->
            all.add(CodexBlock(
                id = "queued-${q.id}",
                kind = CodexBlockKind.QueuedUser,
                text = q.text,
                queueItemId = q.id,
                queuedPosition = q.position,
                canSteerQueuedItem = q.canResume || (queueCanSteer && q.blockedReason == null),
                queueBlockedReason = q.blockedReason,
                queueCanResume = q.canResume,
                sentAt = q.sentAt
            ))
        }
        refreshWorkingVisibility()
        // Order: mark exhausted media, fold image views, compact confirming rows, move generated
        // images to the turn end, then apply live flags.
        _blocks.value = applyCodexLivePaper(
            blocks = placeCodexGeneratedImagesAtTurnEnd(
                compactCodexConfirming(CodexImageViewFold.fold(markExhaustedMedia(all)))
            ),
            activityActive = _shouldShowWorking.value && !detachedPaper,
            turnInProgress = _isWorking.value && !detachedPaper
        )
        if (all.isNotEmpty()) refreshOlderPageStatus()

        // The history status is refreshed while attaching or while it shows an empty or
        // history-open copy.
        if (all.isNotEmpty() && (_attaching.value ||
                _transcriptStatus.value == "" ||
                _transcriptStatus.value in historyOpenCopies)
        ) {
            publishHistoryOpenStatus()
        }
        refreshWorkingVisibility()
        publishAccessoryStatus()
    }

    internal fun interruptContextIsCurrent(id: String): Boolean {
        // Interrupt work is current only while attached, on the same session, with an account that
        // still matches and the same store generation.
        return observationAttached &&
            sessionId == id &&
            interruptAccountId != null &&
            interruptAccountId == api.currentUserIdForStorage() &&
            interruptStoreGeneration == CodexInterruptStore.generation
    }

    /// Refreshes the observation every 5 seconds while the current interrupt still needs recovery.
    private fun scheduleInterruptRecovery() {
        val interrupt = _observation.value.interrupt
        if (!observationAttached || !_observation.value.needsInterruptRecovery || interrupt == null) {
            interruptRecoveryJob?.cancel()
            interruptRecoveryJob = null
            interruptRecoveryRequestId = null
            return
        }
        // A running recovery for the same request is kept.
        if (interruptRecoveryRequestId == interrupt.requestId
            && interruptRecoveryJob?.isActive == true) return
        interruptRecoveryJob?.cancel()
        interruptRecoveryRequestId = interrupt.requestId
        val id = sessionId
        interruptRecoveryJob = viewModelScope.launch {
            while (interruptContextIsCurrent(id) &&
                _observation.value.interrupt?.requestId == interrupt.requestId &&
                _observation.value.needsInterruptRecovery) {
                delay(5_000)
                if (!interruptContextIsCurrent(id) ||
                    _observation.value.interrupt?.requestId != interrupt.requestId) return@launch
                refreshObservationNow(id)
            }
        }
    }

    fun interruptTurn() {
        // Sends an interrupt for the active turn when none is pending or retrying; when the
        // observation is not ready, it refreshes first and dispatches only if the same request is
        // still the latest.
        val id = sessionId
        val observation = _observation.value
        val activeTurn = observation.snapshot?.activeTurnId
        if (id.isBlank() || id == "new" || !interruptContextIsCurrent(id)) return
        observation.interrupt?.takeIf { it.pending }?.let { return }
        interruptRetryJob?.takeIf { it.isActive }?.let { return }
        activeTurn?.takeIf { it.isNotBlank() } ?: return
        val owner = observation.snapshot?.ownerId
        // Ready means observing without an unconfirmed interrupt.
        val readyOrUnconfirmed = observation.observing &&
            observation.interrupt?.state != "unconfirmed"
        if (readyOrUnconfirmed) {
            if (observation.canInterruptTarget(activeTurn, owner)) {
                dispatchInterrupt(id, activeTurn, owner)
            }
            return
        }
        val exactExistingRequest = observation.interrupt?.requestId
        // Refresh the observation first, then retry only if the same request is still the latest one.
        interruptRetryJob = viewModelScope.launch {
            val revision = observationRevision.value
            // Waits up to 10 s for a refresh to move the revision; null means it did not.
            val refreshed = withTimeoutOrNull(10_000) {
                refreshObservationNow(id)
                observationRevision.first { it > revision }
            }
            val latest = _observation.value
            if (
                refreshed != null &&
                interruptContextIsCurrent(id) &&
                latest.interrupt?.requestId == exactExistingRequest &&
                latest.canInterruptTarget(activeTurn, owner)
            ) {
                dispatchInterrupt(id, activeTurn, owner)
            }
        }
    }

    /**
     * Publishes a requesting intent, then calls the server; the receipt state is taken only when
     * it echoes this request and turn, anything else is unconfirmed. After 20 s without a receipt
     * the request also becomes unconfirmed.
     */
    private fun dispatchInterrupt(id: String, target: String, owner: String?) {
        val current = _observation.value
        if (!interruptContextIsCurrent(id) || current.interrupt?.pending == true) return
        if (!current.canInterruptTarget(target, owner)) return
        val request = UUID.randomUUID().toString()
        val intent = CodexInterruptIntent(
            requestId = request,
            expectedTurnId = target,
            ownerId = owner,
            state = "requesting"
        )
        // If publishing the intent fails, record a rejected receipt so the intent is not left in
        // "requesting".
        if (!publishObservation(current.copy(interrupt = intent))) {
            publishObservation(
                _observation.value.receipt(
                    requestId = request,
                    expectedTurnId = target,
                    state = "rejected",
                    error = "persistence_unavailable"
                )
            )
            return
        }
        // Mark the request as unconfirmed if no receipt arrived in time.
        viewModelScope.launch {
            delay(20_000)
            if (!interruptContextIsCurrent(id)) return@launch
            val latest = _observation.value.interrupt
            if (latest?.requestId == request && latest.pending) {
                publishObservation(
                    _observation.value.receipt(
                        requestId = request,
                        expectedTurnId = target,
                        state = "unconfirmed"
                    )
                )
            }
        }
        viewModelScope.launch {
            try {
                val response = api.interruptCodex(
                    sessionId = id,
                    requestId = request,
                    expectedTurnId = target
                )
                if (!interruptContextIsCurrent(id)) return@launch
                if (
                    response.optString("requestId") == request &&
                    response.optString("expectedTurnId") == target
                ) {
                    val state = response.optString("state", "unconfirmed")
                    val receiptError = response.optString("error")
                    publishObservation(
                        _observation.value.receipt(
                            requestId = request,
                            expectedTurnId = target,
                            state = state,
                            error = receiptError.ifBlank { null }
                        )
                    )
                } else {
                    publishObservation(
                        _observation.value.receipt(
                            requestId = request,
                            expectedTurnId = target,
                            state = "unconfirmed"
                        )
                    )
                }
                refreshObservationNow(id)
            } catch (error: CancellationException) {
                // Even on cancellation the request is marked unconfirmed before rethrowing, while
                // still current.
                if (interruptContextIsCurrent(id)) {
                    publishObservation(
                        _observation.value.receipt(
                            requestId = request,
                            expectedTurnId = target,
                            state = "unconfirmed"
                        )
                    )
                }
                throw error
            } catch (error: Exception) {
                if (interruptContextIsCurrent(id)) {
                    publishObservation(
                        _observation.value.receipt(
                            requestId = request,
                            expectedTurnId = target,
                            state = "unconfirmed"
                        )
                    )
                }
            }
        }
    }

    internal suspend fun refreshObservationNow(id: String) {
        // Renews the watch to get a fresh observation; a failure marks it unavailable.
        if (!interruptContextIsCurrent(id)) return
        try {
            watchSession(id)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            if (interruptContextIsCurrent(id)) {
                publishObservation(_observation.value.disconnected("unavailable"))
            }
        }
    }

    /** Loads a page of a subagent transcript; fails with `account_changed` when the
     * signed-in account or the interrupt store generation no longer matches. */
    suspend fun loadSubagentTranscript(childId: String, fromIndex: Int?, limit: Int): CCTranscriptSlice {
        // Checked before and after the read, so a page read under another account is never
        // returned.
        check(
            interruptAccountId == api.currentUserIdForStorage() &&
                interruptStoreGeneration == CodexInterruptStore.generation,
        ) { "account_changed" }
        val slice =
            api.getCCTranscriptSlice(
                childId,
                fromIndex ?: 0,
                engine,
                if (fromIndex == null) 80 else null,
                limit = limit,
                parentSessionId = sessionId,
            )
        check(
            interruptAccountId == api.currentUserIdForStorage() &&
                interruptStoreGeneration == CodexInterruptStore.generation,
        ) { "account_changed" }
        return slice.copy(
            entries =
                slice.entries.map { entry ->
                    entry.text?.let { text ->
                        entry.copy(text = e2eCodec.decryptEntryText(childId, text))
                    } ?: entry
                },
        )
    }

    /**
     * Queued items or any bubble not failed retryable count as pending submissions.
     */
    private fun hasPendingTurnSubmission() = _queue.value.isNotEmpty() || pending.any { it.deliveryStatus.state != CodexDeliveryState.FailedRetryable }

    /**
     * Stored under the interrupt key plus ":continue"; null removes it. False without a key or
     * when the commit failed.
     */
    private fun persistContinuation(intent: CodexContinuationIntent?): Boolean {
        val storageKey = interruptStorageKey() ?: return false
        val continueKey = "$storageKey:continue"
        return runCatching {
            interruptPreferences.edit().apply {
                if (intent == null) {
                    remove(continueKey)
                } else {
                    putString(
                        continueKey,
                        JSONObject()
                            .put("requestId", intent.requestId)
                            .put("turnId", intent.turnId)
                            .put("createdAt", intent.createdAt)
                            .put("state", intent.state)
                            .toString(),
                    )
                }
            }.commit()
        }.getOrDefault(false)
    }

    private fun restoreContinuation() {
        val storageKey = interruptStorageKey() ?: return
        val continueKey = "$storageKey:continue"
        val intent =
            runCatching {
                interruptPreferences.getString(continueKey, null)?.let(::JSONObject)
            }.getOrNull() ?: return
        val restored =
            CodexContinuationIntent(
                requestId = intent.optString("requestId"),
                turnId = intent.optString("turnId"),
                createdAt = intent.optLong("createdAt"),
                state = intent.optString("state"),
            )
        // Only a continuation with request and turn ids is restored.
        if (restored.requestId.isNotBlank() && restored.turnId.isNotBlank()) {
            publishObservation(_observation.value.copy(continuation = restored))
        }
    }

    internal fun finishContinuation(requestId: String, state: String) {
        // Only the current request, not yet accepted, is finished; its state picks the notice, and
        // other states clear only the unconfirmed notice.
        if (!interruptContextIsCurrent(sessionId)) {
            return
        }
        if (_observation.value.continuation?.requestId == requestId &&
            _observation.value.continuation?.state != "accepted"
        ) {
            publishObservation(_observation.value.finishContinuation(requestId, state))
            _transientError.value =
                when (state) {
                    "failed" -> L10n.codexNotDelivered
                    "unconfirmed" -> L10n.codexContinueUnconfirmed
                    else ->
                        _transientError.value.takeIf {
                            it != L10n.codexContinueUnconfirmed
                        }
                }
        }
    }

    /**
     * Stops recovery when detached, absent or accepted; a running recovery for the same request is
     * kept.
     */
    private fun recoverContinuation() {
        val intent = _observation.value.continuation
        if ((!observationAttached) || intent == null || intent.state == "accepted") {
            continuationRecoveryJob?.cancel()
            continuationRecoveryJob = null
            continuationRecoveryId = null
            if (_transientError.value == L10n.codexContinueUnconfirmed) {
                _transientError.value = null
            }
            return
        }
        if (continuationRecoveryId == intent.requestId) {
            return
        }
        continuationRecoveryJob?.cancel()
        continuationRecoveryId = intent.requestId
        val targetSessionId = sessionId
        continuationRecoveryJob =
            viewModelScope.launch {
                recoverContinuation(intent, targetSessionId)
            }
    }

    fun continueAfterInterrupt() {
        // Refused for new or empty sessions, while submissions are pending, or when the context is
        // stale.
        if (sessionId.isBlank() || sessionId == "new" || hasPendingTurnSubmission() ||
            !interruptContextIsCurrent(sessionId)
        ) {
            return
        }
        val requestId = UUID.randomUUID().toString().lowercase(Locale.ROOT)
        val started =
            _observation.value.beginContinuation(
                requestId,
                now(),
            ) ?: return
        // If the start cannot be stored it is failed at once.
        if (!publishObservation(started)) {
            publishObservation(started.finishContinuation(requestId, "failed"))
            _transientError.value = L10n.codexNotDelivered
            return
        }
        if (_transientError.value == L10n.codexNotDelivered) {
            _transientError.value = null
        }
        val target = sessionId
        val projectDirectory = cwd.ifBlank { null }
        viewModelScope.launch {
            try {
                // An empty message with the request id as its intent is what continues the turn.
                val result = api.ccSend(target, "", "codex", projectDirectory, requestId)
                finishContinuation(
                    requestId,
                    when (result.receiptDecision) {
                        CodexSendReceiptDecision.Delivered -> "accepted"
                        is CodexSendReceiptDecision.CloudQueued -> "failed"
                        else -> "unconfirmed"
                    },
                )
            } catch (error: CancellationException) {
                throw error
            } catch (error: QuanemexCloudAPI.CCSendUndeliveredException) {
                finishContinuation(requestId, if (error.safeToRetry) "failed" else "unconfirmed")
            } catch (error: CCBridgeOfflineException) {
                finishContinuation(requestId, "failed")
            } catch (error: Exception) {
                finishContinuation(requestId, "unconfirmed")
            }
        }
    }

    private fun refreshWorkingVisibility() {
        // With a snapshot the animating flag decides; otherwise the row policies decide from
        // activity and the working flag.
        val observation = _observation.value
        if (observation.snapshot != null) {
            _shouldShowWorking.value = observation.animating
            return
        }
        val activityActive = _activity.value?.isActive == true
        val rawShow =
            CodexWorkingRowPolicy.shouldShow(
                activityActive,
                isWorkingTurn && !turnEndedExternally,
                false,
                false,
            )
        _shouldShowWorking.value = CodexWorkingStatusLifecycle.shouldShow(activityActive, rawShow)
    }

    private fun publishAccessoryStatus() {
        // First match wins: input needed, runner error, activity, working, idle.
        val state =
            when {
                _pendingTermPrompt.value != null -> AccessoryAgentState.NEEDS_INPUT
                runnerPresumedDead -> AccessoryAgentState.ERROR
                _activity.value != null -> AccessoryAgentState.THINKING
                isWorkingTurn && !turnEndedExternally -> AccessoryAgentState.WORKING
                else -> AccessoryAgentState.IDLE
            }
        accessoryManager.publishAgentStatus(
            AccessoryAgentSource.CODEX,
            sessionId,
            state,
            sessionId.takeIf { it.isNotBlank() && it != "new" },
        )
    }

    internal fun strictOutboundPayload(text: String, targetSessionId: String): String {
        return text
    }

    /** Reads an ISO-8601 instant or epoch millis; anything else is unknown. */
    private fun String?.parseCodexActivityStartedAt(): Long? = this?.let {
        runCatching { java.time.Instant.parse(it).toEpochMilli() }.getOrNull() ?: it.toLongOrNull()
    }

    // ── History fetches started by replica, watermark and saved-row signals ──
    /**
     * Runs [fetch] on the view model scope behind the history read in flight, so fetches stay
     * serialized. An interruptible fetch is dropped when the screen went to the background
     * meanwhile (the interrupt epoch moved).
     */
    private fun launchHistoryFetch(interruptible: Boolean = true, fetch: suspend () -> Unit): Job {
        val epoch = historyInterruptEpoch
        return viewModelScope.launch {
            // Waits for the read in flight before starting, so fetches do not overlap it.
            reconcileRead?.join()
            if (interruptible && epoch != historyInterruptEpoch) return@launch
            runCatching { fetch() }
        }
    }

    /** Reloads the transcript window through the serialized reconcile read, from a full read. */
    private suspend fun loadTranscript() {
        reconcile(forceFull = true)
    }

    /** Loads older pages until the block [target] is in the paper ([all]: every page), or none is left. */
    private suspend fun fillHistoryWindow(target: String?, all: Boolean) {
        // Stops when the target shows, no older page is left, or a page attaches nothing.
        while ((all || _blocks.value.none { it.id == target }) && _hasOlder.value && loadHistoryPage()) Unit
    }

    /** Codex router `transcriptReplicated` requested a transcript refetch.
     *  Cold OPEN deliberately ignores this as progress — a pong means only
     *  that the phone->router->sidecar wire works, not that old swap trees
     *  have been parsed and handed over — until the user sends (leaves the
     *  frames-gap re-sync out as well). Reload only when already lane-fed:
     *  a cold open's first load is the API fetch in [loadTranscript]. On
     *  the normalized path a replica transaction is the exact invalidation
     *  edge for the current window, so wait only long enough for cloud
     *  persistence to commit and then load through the same serial API
     *  window queue used by open/reconnect/backfill/retry; overlapping
     *  visible-window reconciles are deliberately serialized behind that
     *  lane loader. Only the announced session may schedule this work; the
     *  later foreground epoch revalidates before writing. */
    fun onTranscriptReplicated() {
        // Skipped while older pages load, while a turn is working, and for an empty window; the
        // reload waits the debounce delay first.
        if (sessionId.isBlank() || sessionId == "new" || _loadingOlder.value || isWorkingTurn) return
        if (entries.isEmpty()) return
        noteHistoryRecoverySignal()
        viewModelScope.launch {
            delay(CodexHistoryOpenPolicy.REPLICA_RELOAD_DEBOUNCE_MS)
            currentCoroutineContext().ensureActive()
            loadTranscript()
        }
    }

    /** Background reconcile for an idle, already-painted room. A relay
     *  with no transcript frames still reports the Mac's watermark;
     *  behind cloud persistence must fetch exactly like a replica event.
     *  This keeps `after` on the single serialized app API pipeline and
     *  never turns TranscriptReplicated into HTTP by itself. */
    fun reconcileWatermarkIfNeeded(latestEntryId: String?) {
        // Each live watermark is used once; equal to the last committed entry's id means nothing
        // to fetch.
        if (sessionId.isBlank() || sessionId == "new" || !watermarkLive || isWorkingTurn || latestEntryId == null) return
        watermarkLive = false
        // Committed entries stand in transcript order, so the newest persisted one is the last.
        val persisted = entries.lastOrNull()?.stableId
        if (persisted == latestEntryId) return
        noteHistoryRecoverySignal()
        launchHistoryFetch {
            // A watermark lane is a hint, not a lifetime—use the same
            // invalidate-first serialized API loader as every other
            // reconcile. The merge is still ordered by the world snapshot's
            // parent chain and leaves an unproven current tail visibly
            // before the visible-window verdict lands.
            loadTranscript()
        }
    }

    /** Saved-row / legacy compatibility only. Normalized saved-message
     *  links use router/sidecar scrollTo plus editorial window repair, not
     *  client paging by message name. */
    fun ensureEntryLoaded(entryId: String) {
        // Nothing to do when the block is shown or older pages are loading.
        if (_blocks.value.any { it.id == entryId } || _loadingOlder.value) return
        launchHistoryFetch {
            fillHistoryWindow(target = entryId, all = entryId == null)
        }
    }

    /** Retries the history window of [target] after [delayMs] through the history fetch lane. */
    private fun launchHistoryRetryFetch(target: String, delayMs: Long) {
            reconcileRetry = viewModelScope.launch {
                if (delayMs > 0) delay(delayMs)
                currentCoroutineContext().ensureActive()
                reconcileRetry = null
                if (target == sessionId) launchHistoryFetch(interruptible = false) {
                    loadTranscript()
                }
            }
    }
}
