/*
 * Backs the chat screen as an Android view model. It turns stored chat rows into a bounded,
 * movable window, pulls cloud history into local storage, stages and sends messages with
 * attachments, and keeps the computer and agent rail in step with the cloud. The paper window is
 * derived from connectionMode, activeSessionKey, the account state and paperBounds, so methods
 * move the view only by writing new ChatPaperBounds. Asynchronous work first captures
 * historyScope, a paper selection, an account or a generation counter, and drops its result when
 * that value has changed. The init blocks connect socket, network and account flows to collectors
 * that feed these same fields.
 */
package com.belmevo.app.ui.chat

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.viewModelScope
import com.belmevo.app.connection.ConnectionGate
import com.belmevo.app.data.crypto.E2EAccountCoordinator
import com.belmevo.app.data.local.AccountIsolationPurge
import com.belmevo.app.data.local.AgentRailRoster
import com.belmevo.app.data.local.ChatMessageDao
import com.belmevo.app.data.local.ChatPaperKeyRow
import com.belmevo.app.data.local.PreferencesManager
import com.belmevo.app.data.model.ChatMessage
import com.belmevo.app.data.model.ControlDevicePreference
import com.belmevo.app.data.model.ToolCallInfo
import com.belmevo.app.data.remote.MfaSignInCandidate
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.data.remote.SupabaseAuth
import com.belmevo.app.data.subscription.AccountSubscriptionState
import com.belmevo.app.data.subscription.SubscriptionAccount
import com.belmevo.app.data.subscription.SubscriptionRepository
import com.belmevo.app.service.PushReadEvidence
import com.belmevo.app.ui.cc.AgentDisplayMode
import com.belmevo.app.ui.codex.CodexInterruptStore
import com.belmevo.app.ui.computer.ComputerImageStaging
import com.belmevo.app.ui.computer.ComputerSendMediaPolicy
import com.belmevo.app.ui.connectedapps.ConnectedAppsStore
import com.belmevo.app.ui.cursor.CursorSessionStore
import com.belmevo.app.ui.nextingtasks.QuanemexTaskStore
import com.belmevo.app.util.L10n
import com.belmevo.app.util.NetworkMonitor
import com.belmevo.app.util.queryDisplayName
import com.belmevo.app.voice.ExternalAudioTarget
import com.belmevo.app.voice.VoiceCaptureManager
import com.belmevo.app.websocket.ConnectionState
import com.belmevo.app.websocket.MediaAttachmentRef
import kotlin.jvm.internal.Ref
import com.belmevo.app.websocket.MessageAttachment
import com.belmevo.app.websocket.UnifiedWSManager
import dagger.hilt.android.lifecycle.HiltViewModel
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Collections
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.math.max
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject

/**
 * Property initializers and init blocks run top to bottom. The vals declared further down without
 * initializers are assigned in the init blocks, which come after the flows they combine.
 */
@HiltViewModel
@OptIn(ExperimentalCoroutinesApi::class)
class ChatViewModel @Inject constructor(
    internal val agentDisplayMode: AgentDisplayMode,
    application: Application,
    internal val auth: SupabaseAuth,
    val wsManager: UnifiedWSManager,
    val chatMessageDao: ChatMessageDao,
    val preferencesManager: PreferencesManager,
    internal val voiceCapture: VoiceCaptureManager,
    val cloudApi: QuanemexCloudAPI,
    internal val connectionGate: ConnectionGate,
    val subscriptions: SubscriptionRepository,
    internal val e2eCoordinator: E2EAccountCoordinator,
    internal val cursorSessionStore: CursorSessionStore,
    internal val accountIsolation: AccountIsolationPurge,
    internal val networkMonitor: NetworkMonitor,
    internal val quanemexTasks: QuanemexTaskStore,
    internal val connectedApps: ConnectedAppsStore
) : AndroidViewModel(application) {

    /**
     * paperWindowCurrent compares with ==. It holds only while paperBounds still equals the bounds
     * the caller started from. Any later write of different bounds makes rows or windows produced
     * for the old bounds be rejected.
     */
    companion object {
        /** Whether [bounds] are still the paper bounds [model] shows. */
        internal fun paperWindowCurrent(model: ChatViewModel, bounds: ChatPaperBounds): Boolean =
            model.paperBounds.value == bounds

        private const val TAG = "ChatViewModel"
        /** Max staged attachments per turn. */
        const val MAX_ATTACHMENTS = 5
        /** Max single-file size (50 MB). */
        const val MAX_UPLOAD_FILE_SIZE = 50 * 1024 * 1024

        /**
         * Number of newest rows whose oldest key anchors a window that has no lower bound (see
         * paperRows). The page of 80 used by the attach and move methods is written out as a
         * literal in each of them.
         */
        private const val PAPER_INITIAL_PAINT_LIMIT = 80
        /**
         * Cap on the rows that one DAO window query returns, whether or not the window has an
         * upper bound.
         */
        private const val PAPER_WINDOW_LIMIT = 10_000

        // Unstored joined rows above a follower window's newest row beyond which the
        // window snaps to the latest rows.
        private const val BIG_GAP_THRESHOLD = 2000
        // Number of newest paper keys kept when the window snaps.
        private const val BIG_GAP_WINDOW = 16

        /**
         * The three modes that page history from the cloud. Several methods test the same three
         * values with an inline setOf.
         */
        private val CLOUD_PAGE_MODES = setOf("cloud", "myopenclaw", "myhermes")
        /**
         * Same 50 MB value as MAX_UPLOAD_FILE_SIZE. addAttachmentFromUri checks this one after the
         * bytes have been read.
         */
        private const val MAX_ATTACHMENT_SIZE_BYTES = 50 * 1024 * 1024
    }

    /**
     * The captured and cloud revision counters belong to the catch-up. resetCloudCatchUp sets all
     * of them back to zero together.
     */
    internal var capturedInvalidationRevision = 0L
    internal var capturedLegacyRevision = 0L
    /**
     * Batch of the running catch-up. failCloudCatchUp reads its scope and its started and complete
     * flags to decide whether to drop it and whether to keep the hold.
     */
    internal var cloudCatchUpBatch: CloudHistoryCatchUpBatch<ChatMessage>? = null
    internal var cloudCatchUpJob: Job? = null
    /**
     * Non-null while a catch-up holds history for that scope. persistCloudLiveRow then keeps live
     * rows of the active session in heldCloudRows instead of inserting them, and releaseCloudHold
     * clears this field and writes those rows.
     */
    internal var cloudCatchUpScope: String? = null
    internal var cloudDraftScope: String? = null
    internal var cloudLegacyRevision = 0L
    internal var cloudLiveRevision = 0L
    /**
     * Index passed to retryDelayMs. scheduleCloudHistoryRetry resets it to 0 when the retry scope
     * changes and increments it once for each retry it schedules.
     */
    internal var cloudRetryAttempt = 0
    internal var cloudRetryJob: Job? = null
    internal var cloudRetryScope: String? = null
    /**
     * Id returned by sendGetHistory for the newest upstream request. The 15 s timeout marks a
     * failure only while this still holds the id it was started for.
     */
    internal var cloudUpstreamRequest: String? = null
    /**
     * Scope and send time of the last upstream history request. Without force,
     * shouldSendGetHistory uses this time to throttle repeats within the same scope.
     */
    internal var cloudUpstreamSentAt: Pair<String, Long>? = null
    internal var cloudUpstreamTimeoutJob: Job? = null
    internal var computerDraftScope: String? = null
    internal var historyCursorScope: String? = null
    /**
     * Set by refreshHistory. It is cleared by failCloudCatchUp, by resetCloudCatchUp and by the
     * refresh timeout; the timeout may also retry the catch-up.
     */
    internal var manualRefreshAwaitingInvalidation = false
    internal var observedRailComputerId: String? = null
    internal var olderHistoryCursor: String? = null
    internal var paperWindowJob: Job? = null
    /**
     * Together with pendingCloudRailComputerId, describes a computer chosen locally that the cloud
     * has not yet confirmed, and the cloud revision the push was based on.
     * reconcileRailCloudSelection passes both to AgentRailComputerPolicy.
     */
    internal var pendingCloudRailBaseRevision: Int? = null
    internal var pendingCloudRailComputerId: String? = null
    internal var railAccountId: String? = null
    /**
     * Highest control-device preference revision seen for the current rail account. It is null
     * until one arrives, and pushes and comparisons treat null as 0.
     */
    internal var railCloudRevision: Int? = null
    internal var railLifecycleJob: Job? = null
    /**
     * Bumped when a roster refresh starts, when the app goes to the background and when the rail
     * account changes. A running refresh compares the value it captured and drops its results once
     * they differ.
     */
    internal var railRefreshGeneration = 0L
    /**
     * Set when a push with refreshOnFailure fails, so the forced roster read that follows may
     * reconcile past the base revision once. A successful roster read clears it again.
     */
    internal var railRetryPastBaseOnce = false
    internal var railRosterFailed = false
    internal var railRosterJob: Job? = null
    /**
     * Bumped on every confirmed or authoritative selection and on account change.
     * refreshRailRoster captures it, and acceptsSelectionRead can refuse a read taken under an
     * older epoch.
     */
    internal var railSelectionEpoch = 0L
    internal var railSyncFailed = false
    internal var railSyncJob: Job? = null

    /** Rail usage refresh job and the target it publishes for. */
    internal var railUsageGeneration = 0L
    /**
     * railUsageGeneration is handed to the usage launcher when a job starts. It is bumped on every
     * target or account change, together with cancelling this job.
     */
    internal var railUsageJob: Job? = null
    internal var railUsageTarget: AgentRailPresenceTarget? = null

    internal var recoverSendsAgain = false
    internal var recoveringSends = false
    internal var refreshBadgeDismissJob: Job? = null
    internal var refreshTimeoutJob: Job? = null
    internal var replyTimeoutJob: Job? = null
    internal var savedRailComputerId: String? = null
    /**
     * Thinking text for the screen. Like streamingText, it reads as empty while historyOverlay is
     * set, which is the case while a catch-up holds live state.
     */
    val streamingThinking: StateFlow<String>

    internal val _thinkingActive: MutableStateFlow<Boolean>
    val thinkingActive: StateFlow<Boolean>

    /** Billing URL to open in the browser. */
    internal val _openBillingUrl: MutableSharedFlow<String>
    val openBillingUrl: SharedFlow<String>

    internal val _creatingCheckout: MutableStateFlow<Boolean>
    val creatingCheckout: StateFlow<Boolean>

    internal val _isWaitingForReply: MutableStateFlow<Boolean>
    val isWaitingForReply: StateFlow<Boolean>

    /**
     * Session keys believed queued but not yet confirmed. sendMessage removes the session it sends
     * to, and resetAccountChatState empties the set.
     */
    internal val _unconfirmedQueued: MutableStateFlow<Set<String>>
    val turnQueueStatus: StateFlow<String?>
    val turnObserved: StateFlow<Boolean>

    /**
     * Notice text per session key. turnNotice exposes only the entry for the active session.
     */
    internal val _turnNotices: MutableStateFlow<Map<String, String>>
    val turnNotice: StateFlow<String?>

    /** Tool calls currently running for the in-flight turn. */
    internal val _activeToolCalls: MutableStateFlow<List<ToolCallInfo>>
    val activeToolCalls: StateFlow<List<ToolCallInfo>>

    internal val _quotedText: MutableStateFlow<String?>

    internal val _pendingAttachments: MutableStateFlow<List<PendingAttachment>>
    val pendingAttachments: StateFlow<List<PendingAttachment>>

    internal val _composerError: MutableStateFlow<String?>
    val composerError: StateFlow<String?>

    val queuedMessageIds: StateFlow<Set<String>>

    /**
     * Ids of user rows that could not be routed when sent. transmit adds an id on
     * WAIT_FOR_CONNECTION and removes it on transmit or on an offline failure; the screen reads
     * the set through getUnsentWaitingIds.
     */
    internal val waitingSendIds: ObservedIdSet

    /** ID -> its upload job. */
    internal val uploadingSends: MutableMap<String, Job>

    /**
     * Ids being deleted by deleteFailedMessage. transmit returns without sending any row found
     * here.
     */
    internal val deletingSends: MutableSet<String>

    /**
     * Attachment files are kept under the no-backup files directory, so a send can be retried or a
     * draft restored later. sweepOutbox deletes files that no stored row references any more.
     */
    internal val outbox: QuanemexOutboxStore
    /**
     * Outbox paths claimed by sendMessage before its send coroutine runs. sweepOutbox skips them,
     * so a file still being written is not removed.
     */
    internal val outboxWrites: MutableSet<String>
    /**
     * Upload deferreds moved out of pickUploads at send time and keyed by outbox path. The send
     * path can then await an upload that began when the file was picked.
     */
    internal val outboxPickUploads: MutableMap<String, Deferred<String?>>
    /**
     * Upload deferred for each pending attachment id. uploadPendingAttachment sets it; removal,
     * sending and an account change take it out.
     */
    internal val pickUploads: MutableMap<String, Deferred<String?>>

    internal val _availableAgents: MutableStateFlow<List<PickerOption>>
    val availableAgents: StateFlow<List<PickerOption>>
    internal val _currentAgentId: MutableStateFlow<String>
    val currentAgentId: StateFlow<String>

    internal val _agentCreationError: MutableStateFlow<String?>
    val agentCreationError: StateFlow<String?>

    /** One-shot signal carrying the new agent's id after a successful create. */
    internal val _agentCreated: MutableSharedFlow<String>
    val agentCreated: SharedFlow<String>

    internal val _creatingAgent: MutableStateFlow<Boolean>
    val creatingAgent: StateFlow<Boolean>

    internal val _availableModels: MutableStateFlow<List<PickerOption>>
    val availableModels: StateFlow<List<PickerOption>>
    internal val _currentModelId: MutableStateFlow<String?>
    val currentModelId: StateFlow<String?>

    internal val _inputDraft: MutableStateFlow<String>
    val inputDraft: StateFlow<String>

    /**
     * Composer text is saved per scope. Cloud drafts are keyed user|mode|session and computer
     * drafts user|computer|session. Only one scope is live in _inputDraft at a time.
     */
    internal val cloudDrafts: MutableMap<String, String>
    internal val computerDrafts: MutableMap<String, String>

    val connectionState: StateFlow<ConnectionState>
    val reconnectAttempt: StateFlow<Int>
    val isAIProcessing: StateFlow<Boolean>

    internal val _refreshState: MutableStateFlow<RefreshState>
    val refreshState: StateFlow<RefreshState>
    /** Set while the explicit sign-out teardown is in flight. */
    internal val signingOut: AtomicBoolean




    /** Whether the app process is at least started; gates the rail's periodic refresh. */
    internal var railForeground = false
        private set

    /**
     * replay is 0 with one slot of buffer. While the screen collects, tryEmit in sendMessage can
     * leave one prompt waiting and fails for further ones; with no collector the emission is
     * simply lost.
     */
    internal val _showBindPrompt = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val showBindPrompt: SharedFlow<Unit> = _showBindPrompt.asSharedFlow()

    val pendingChatDraft = voiceCapture.pendingChatDraft

    val voiceIsRecording = voiceCapture.isRecording
    val voiceNotices = voiceCapture.notices

    // ── Raw preference / connection flows ─────────────────────────────

    val connectionMode: StateFlow<String> = preferencesManager.connectionModeState

    val subscriptionState: StateFlow<AccountSubscriptionState> = subscriptions.state

    /**
     * Starts as true, so the guide stays hidden until the stored value loads. A null stored value
     * maps to false.
     */
    val liveVoiceGuideDone: StateFlow<Boolean> = preferencesManager.liveVoiceGuideDone
        .map { it == true }
        .stateIn(viewModelScope, SharingStarted.Eagerly, true)

    /**
     * This flow is owned by agentDisplayMode rather than created here. Writes to it from this
     * class reach every other reader of that flow.
     */
    internal val _activeSessionKey = agentDisplayMode.unifiedPlaySession
    val activeSessionKey: StateFlow<String> = _activeSessionKey.asStateFlow()

    /**
     * One preferences file holds the saved rail computer, the choice-made flags, the usage cache
     * and the remembered bound flags per engine. The agent display store is also built on it.
     */
    internal val preferredMacAgentPrefs = getApplication<Application>()
        .getSharedPreferences("quanemex_preferred_mac_agents", Context.MODE_PRIVATE)

    /**
     * Reads and writes through preferredMacAgentPrefs. This writer commits synchronously, while
     * writeRailPreferences below uses apply.
     */
    internal val railPreferences = AgentRailPreferences(
        { key -> preferredMacAgentPrefs.getString(key, null) },
        { values ->
            val editor = preferredMacAgentPrefs.edit()
            values.forEach { (key, value) -> editor.putString(key, value) }
            editor.commit()
        }
    )
    internal val _preferredMacAgentIds = MutableStateFlow<List<PreferredMacAgentId>>(emptyList())
    /**
     * Both request lambdas go to cloudApi.requestAgentDisplay. The read form passes null as the
     * write payload.
     */
    val agentDisplay = AgentDisplayStore(
        viewModelScope,
        preferredMacAgentPrefs,
        { epoch, generation -> cloudApi.requestAgentDisplay(epoch, generation, null) },
        { epoch, generation, write ->
            cloudApi.requestAgentDisplay(epoch, generation, write)
        }
    )
    val preferredMacAgentIds = _preferredMacAgentIds.asStateFlow()
    internal val _macAgentRoster =
        MutableStateFlow<List<PreferredMacAgentSnapshot>>(emptyList())

    internal val _ccUsedPercent = MutableStateFlow<Int?>(null)
    val ccUsedPercent: StateFlow<Int?> = _ccUsedPercent.asStateFlow()

    val _codexUsedPercent = MutableStateFlow<Int?>(null)
    val codexUsedPercent: StateFlow<Int?> = _codexUsedPercent.asStateFlow()
    internal val _railPhase =
        MutableStateFlow<AgentRailComputerPhase>(AgentRailComputerPhase.Pending)
    val railPhase: StateFlow<AgentRailComputerPhase> = _railPhase.asStateFlow()
    internal val _railComputers =
        MutableStateFlow<List<Pair<String, String>>>(emptyList())
    val railComputers: StateFlow<List<Pair<String, String>>> = _railComputers.asStateFlow()
    internal val _railComputerName =
        MutableStateFlow<String?>(null)
    val railComputerName: StateFlow<String?> = _railComputerName.asStateFlow()
    internal val _railRefreshFailed =
        MutableStateFlow(false)
    val railRefreshFailed: StateFlow<Boolean> = _railRefreshFailed.asStateFlow()
    internal val _railTiles =
        MutableStateFlow<List<PreferredMacAgentSnapshot>>(emptyList())
    internal val railTiles: StateFlow<List<PreferredMacAgentSnapshot>> = _railTiles.asStateFlow()

    internal val _additionalRailComputerIds = MutableStateFlow<List<String>>(emptyList())
    internal val additionalRailComputerIds: StateFlow<List<String>> =
        _additionalRailComputerIds.asStateFlow()

    internal val _canChooseCloudTargets = MutableStateFlow(true)
    val canChooseCloudTargets: StateFlow<Boolean> = _canChooseCloudTargets.asStateFlow()

    /**
     * Cached usage per (computer id, engine) pair. railUsageRaw holds the raw text for the same
     * keys, so persistRailUsage can write it back out unchanged.
     */
    var railUsage: Map<Pair<String, String>, AgentRailUsageSnapshot> = emptyMap()
    internal var railUsageRaw: Map<Pair<String, String>, String> = emptyMap()
    internal var railPresenceView = AgentRailPresenceView()
    /**
     * Starts at -1, and railAccountId starts at null. noteRailAccount resets all rail state
     * whenever the account id or generation differs from these.
     */
    internal var railAccountGeneration = -1L

    /** Presence requests are dropped if the account generation changes before or after the call. */
    val railPresence = AgentRailPresenceObserver(
        viewModelScope,
        { System.currentTimeMillis() },
        { target, previous ->
            check(target.accountGeneration == subscriptions.state.value.account.generation)
            // The account generation is checked before and after the network call. A response that
            // lands after an account switch throws IllegalStateException instead of returning its
            // snapshot.
            val snapshot = cloudApi.getAgentPresence(
                target.accountId,
                target.computerId,
                previous
            )
            check(target.accountGeneration == subscriptions.state.value.account.generation)
            snapshot
        },
        { view -> railPresenceView = view }
    )
    /**
     * Registered on the process lifecycle in init and removed in onCleared. Process start and stop
     * switch the rail's foreground work on and off.
     */
    internal val railLifecycle = object : DefaultLifecycleObserver {
        override fun onStart(owner: LifecycleOwner) { setRailForeground(true) }
        override fun onStop(owner: LifecycleOwner) { setRailForeground(false) }
    }

    /**
     * Keyed by history scope: true once paper was restored (see hasRestoredPaper), false when it
     * was not. firstPaperState treats false with an empty list in a paging mode as the cloud
     * first-paper case.
     */
    val _cloudPaperOrigins = MutableStateFlow<Map<String, Boolean>>(emptyMap())
    val cloudPaperOrigins: StateFlow<Map<String, Boolean>> = _cloudPaperOrigins.asStateFlow()
    /**
     * Preferences file for catch-up checkpoints. requestCloudHistoryCatchUp builds its key with
     * CloudHistoryCheckpointPolicy.key from user, mode and session.
     */
    val cloudHistoryCheckpoints = getApplication<Application>()
        .getSharedPreferences("quanemex_cloud_history_checkpoints_v1", Context.MODE_PRIVATE)
    /**
     * Single source of what the paper window shows. It starts with an empty selection, so the
     * first pass of the combine below replaces it with bounds for the real selection.
     */
    internal val paperBounds = MutableStateFlow(ChatPaperBounds(""))
    /**
     * Set by the screen through setPaperFollowing. While true, unloadPaperTail does nothing and
     * paperBigGapLower may snap a lagging window forward.
     */
    internal var paperFollowsLatest = true
    /**
     * Emitted only when a local action reanchors the window, so the screen knows to pin itself to
     * the newest row.
     */
    internal val _paperPinnedToLatest = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val paperPinnedToLatest: SharedFlow<Unit> = _paperPinnedToLatest.asSharedFlow()

    /**
     * subscriptions.state is combined only so account changes re-run the pipeline; its value is
     * ignored. Writing paperBounds inside the combine feeds back into the same combine once; after
     * that the bounds match and distinctUntilChanged filters the repeat. flatMapLatest cancels the
     * previous window query on every change. With Lazily, no DAO query runs until the first
     * collector arrives.
     */
    internal val paperWindow: StateFlow<ChatPaperWindow> = combine(
        connectionMode, activeSessionKey, subscriptions.state, paperBounds
    ) { mode, sessionKey, _, bounds ->
        val selection = paperSelection(mode, sessionKey)
        // Bounds taken for another selection are replaced with fresh ones.
        val current = bounds.takeIf { it.selection == selection }
            ?: ChatPaperBounds(selection).also { paperBounds.value = it }
        Triple(mode, sessionKey, current)
    }.distinctUntilChanged()
        .flatMapLatest { value -> flow { ChatViewModelSpecialFlatMapLatest1(this@ChatViewModel)(this, value) } }
        .distinctUntilChanged()
        .stateIn(viewModelScope, SharingStarted.Lazily, ChatPaperWindow.EMPTY)

    /**
     * Only the rows of the loaded paper window, not the whole session.
     */
    val messages: StateFlow<List<ChatMessage>> = paperWindow
        .map { it.rows }
        .distinctUntilChanged()
        .stateIn(viewModelScope, SharingStarted.Lazily, emptyList())

    /**
     * Recomputed per mode and session only, independent of the window bounds.
     */
    val firstPromptRow: StateFlow<ChatMessage?> = combine(
        connectionMode, activeSessionKey
    ) { mode, sessionKey -> mode to sessionKey }
        .flatMapLatest { value -> flow { ChatViewModelSpecialFlatMapLatest2(this@ChatViewModel)(this, value) } }
        .distinctUntilChanged()
        .stateIn(viewModelScope, SharingStarted.Lazily, null)

    /**
     * Set to the history scope once the cloud reports that no older pages remain. Checks compare
     * it with historyScope, so a change of scope makes it stale without a reset.
     */
    val _historyEndScope = MutableStateFlow<String?>(null)
    val historyEndScope: StateFlow<String?> = _historyEndScope.asStateFlow()
    /**
     * Snapshot of streaming text, thinking and tool calls, taken when a catch-up starts. While it
     * is set, the public streaming flows read as empty. releaseCloudHold and resetCloudCatchUp
     * clear it.
     */
    internal val historyOverlay = MutableStateFlow<CloudHistoryOverlay?>(null)
    /**
     * Live rows held during a catch-up, keyed by message id, so a repeated id replaces the earlier
     * row. Insertion order is kept for the single insert in releaseCloudHold.
     */
    val heldCloudRows = LinkedHashMap<String, ChatMessage>()
    val cloudInvalidations = CloudHistoryInvalidations()
    val cloudPushProofs: MutableList<PushReadEvidence.Snapshot> = ArrayList()
    val firstPaperFailure = MutableStateFlow<Pair<String, CloudHistoryReadFailure>?>(null)
    internal val cloudUpstream = MutableStateFlow<Pair<String, CloudUpstreamSync>?>(null)
    /**
     * Scope of a manual retry started by retryCloudHistoryNow. While it equals historyScope and
     * the state is not None, firstPaperState shows Loading.
     */
    val firstPaperRetrying = MutableStateFlow<String?>(null)

    /**
     * historyScope and connectionMode are read directly inside the transform, so the value is
     * recomputed when one of the five listed flows emits. The first policy argument is true only
     * in a paging mode whose origin for this scope is known to be unrestored and whose list is
     * empty.
     */
    val firstPaperState: StateFlow<CloudFirstPaperState> = combine(
        messages, _historyEndScope, firstPaperFailure, _cloudPaperOrigins, cloudUpstream
    ) { list, endScope, failure, origins, upstream ->
        val scope = historyScope
        val mode = connectionMode.value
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
    val streamingText: StateFlow<String> = combine(_streamingText, historyOverlay) { text, overlay ->
        if (overlay == null) text else ""
    }.stateIn(viewModelScope, SharingStarted.Eagerly, "")
    val _streamingThinking = MutableStateFlow("")

    /**
     * Runs after historyOverlay and the streaming fields above have been initialized. Placing this
     * block before them would combine fields that are not yet set.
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
        // The top-level turnQueueStatus is named with its full package because this property has
        // the same name. Connection state and mode are inputs, so the status is recomputed
        // whenever either changes.
        turnQueueStatus = combine(
            combine(wsManager.queuedSessions, wsManager.accountCapQueuedSessions, com.belmevo.app.ui.chat.turnQueueStatus),
            _unconfirmedQueued,
            _activeSessionKey,
            wsManager.connectionState,
            connectionMode
        ) { turnQueue, unconfirmed, sessionKey, connection, mode ->
            com.belmevo.app.ui.chat.turnQueueStatus(turnQueue, unconfirmed, sessionKey, connection, mode)
        }.stateIn(viewModelScope, SharingStarted.Eagerly, null)
        // Connection state and mode only trigger a new evaluation. The value is just whether the
        // active session is among the observed turns.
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
        // Message ids of the socket's queued messages. Entries without a msgId are skipped.
        queuedMessageIds = wsManager.messageQueueFlow
            .map { queue -> queue.mapNotNullTo(HashSet()) { it.msgId } }
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptySet())
        waitingSendIds = ObservedIdSet()
        uploadingSends = Collections.synchronizedMap(LinkedHashMap())
        deletingSends = Collections.synchronizedSet(LinkedHashSet())
        outbox = QuanemexOutboxStore(File(application.noBackupFilesDir, "quanemex-outbox"))
        outboxWrites = Collections.synchronizedSet(LinkedHashSet())
        outboxPickUploads = LinkedHashMap()
        pickUploads = Collections.synchronizedMap(LinkedHashMap())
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

        // A stored device id is handed to the socket manager before setAuth and connect are
        // called.
        application.getSharedPreferences("quanemex_device", Context.MODE_PRIVATE)
            .getString("device_id", null)
            ?.let { wsManager.setDeviceId(it) }
        wsManager.setAuth(auth)
        // Connects only when a token is already held. Otherwise the sign-in paths connect through
        // afterSignIn or afterMfaSignIn.
        auth.accessToken?.let { wsManager.connect(it) }

        viewModelScope.launch { connectionGate.refresh() }
        // When the process is already started, addObserver replays onStart, so setRailForeground
        // can run twice here. It cancels its previous polling job each time, so only one loop
        // remains.
        ProcessLifecycleOwner.get().lifecycle.addObserver(railLifecycle)
        viewModelScope.launch {
            agentDisplay.state.collect(DisplayStateCollector(this@ChatViewModel))
        }
        // While foregrounded in cloud mode, refresh the agent display every 10 s.
        viewModelScope.launch {
            // This loop lives as long as viewModelScope. Outside the foreground, or outside cloud
            // mode, it only sleeps.
            while (true) {
                if (railForeground && connectionMode.value == "cloud") {
                    agentDisplay.refresh()
                }
                delay(10_000L)
            }
        }
        setRailForeground(
            ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
        )
        viewModelScope.launch {
            AccountStateMapFlow(subscriptions.state)
                .distinctUntilChanged()
                .collect(AccountCollector(this@ChatViewModel))
        }
        viewModelScope.launch {
            cloudApi.workDevices.railRoster.collect(RailRosterCollector(this@ChatViewModel))
        }
        viewModelScope.launch {
            cloudApi.controlPreferenceUpdates.collect(RailPreferenceCollector(this@ChatViewModel))
        }
        viewModelScope.launch {
            connectionMode.collect(RailForegroundCollector(this@ChatViewModel))
        }
        viewModelScope.launch {
            networkMonitor.available.collect(CloudCatchUpCollector(this@ChatViewModel))
        }
        viewModelScope.launch {
            // Only cloud mode restores the last session at start. The session list is requested in
            // every mode.
            if (connectionMode.value == "cloud") {
                restoreActiveSession(preferencesManager.getFastclawLastSession())
            }
            wsManager.sendGetSessions()
        }
        // Skips the current account so only later changes are handled.
        viewModelScope.launch {
            AccountMapFlow(subscriptions.state)
                .distinctUntilChangedBy { it.generation }
                .drop(1)
                .collect(AccountResetCollector(this@ChatViewModel))
        }
        // Re-runs the cloud draft sync whenever the mode, the session or the account part of the
        // subscription state changes the combined value.
        viewModelScope.launch {
            combine(
                connectionMode,
                activeSessionKey,
                SyncAccountStateMapFlow(subscriptions.state),
                HistoryScopeTransform(this@ChatViewModel)
            ).distinctUntilChanged()
                .collect(CloudDraftSyncCollector(this@ChatViewModel))
        }
        // Connection state, confirmed mode and selected mode feed the recovery of waiting sends.
        // distinctUntilChanged stops repeats of the same combined value.
        viewModelScope.launch {
            combine(
                wsManager.connectionState,
                wsManager.confirmedConnectionMode,
                connectionMode,
                ConnectedSameSessionTransform()
            ).distinctUntilChanged()
                .collect(WaitingSendsRecoveryCollector(this@ChatViewModel))
        }
        viewModelScope.launch {
            connectionState.collect(ConnectionStateCollector(this@ChatViewModel))
        }
        viewModelScope.launch {
            wsManager.agentMessage.collect(AgentMessageCollector(this@ChatViewModel))
        }
        viewModelScope.launch {
            wsManager.toolEvent.collect(ToolEventCollector(this@ChatViewModel))
        }
        viewModelScope.launch {
            wsManager.userMessage.collect(UserMessageCollector(this@ChatViewModel))
        }
        viewModelScope.launch {
            wsManager.historyResult.collect(HistoryResultCollector(this@ChatViewModel))
        }
        viewModelScope.launch {
            wsManager.agentThinking.collect(AgentThinkingCollector(this@ChatViewModel))
        }
        viewModelScope.launch {
            wsManager.agentDelta.collect(AgentDeltaCollector(this@ChatViewModel))
        }
        viewModelScope.launch {
            wsManager.connectionState.collect(ConnectionQueueCollector(this@ChatViewModel))
        }
        viewModelScope.launch {
            wsManager.turnActivity.collect(UnconfirmedRemovalCollector(this@ChatViewModel))
        }
        viewModelScope.launch {
            wsManager.turnFailure.collect(TurnFailureCollector(this@ChatViewModel))
        }
        viewModelScope.launch {
            wsManager.pipelineComplete.collect(PipelineCompleteCollector(this@ChatViewModel))
        }
        viewModelScope.launch {
            wsManager.messageAck.collect(AckEventCollector(this@ChatViewModel))
        }
        // Assigned last in init. logout is the only reader and can only run after construction.
        signingOut = AtomicBoolean(false)
    }


    fun consumeChatDraft() { voiceCapture.consumePendingChatDraft() }

    /** 按住说话：长按开录，带上连接方式、当前 session、账户与 rail 发送上下文。 */
    fun onTalkPressStart() {
        val mode = connectionMode.value
        if (mode == "cloud") adoptDraftIfNeeded()  // cloud 模式下先采用草稿
        val account = subscriptions.state.value.account
        val session = _activeSessionKey.value
        // The send context is captured at press time, so a recording keeps the mode, session and
        // account that were active when it began.
        voiceCapture.onPressStart(ExternalAudioTarget(mode, session, account,
            AgentRailSendContext.capture(account.userId, session, mode, macAgentExtra())))
    }
    fun onTalkPressEnd(cancelled: Boolean, convertToText: Boolean) {
        if (!cancelled && !convertToText) reanchorPaperToLatest(localAction = true) // voice → send → follow
        voiceCapture.onPressEnd(cancelled, convertToText)
    }

    fun markLiveVoiceGuideSeen() {
        viewModelScope.launch { preferencesManager.markLiveVoiceGuideSeen() }
    }

    /**
     * The rail shows as failed when roster, sync or presence failed. rebuildRailTiles then reads
     * the view stored here.
     */
    internal fun applyRailPresence(value: AgentRailPresenceView) {
        railPresenceView = value
        _railRefreshFailed.value =
            railRosterFailed || railSyncFailed || value.refreshFailed
        rebuildRailTiles()
    }

    internal fun elapsedRealtimeMillis(): Long = SystemClock.elapsedRealtime()

    // Rail preferences are backed by the Mac agent SharedPreferences.
    internal fun readRailPreference(key: String): String? =
        preferredMacAgentPrefs.getString(key, null)

    /**
     * SharedPreferences treats putString with a null value like remove, so a null entry deletes
     * that key. Unlike the railPreferences writer, this one applies asynchronously.
     */
    internal fun writeRailPreferences(values: Map<String, String?>) {
        val editor = preferredMacAgentPrefs.edit()
        values.forEach { (key, value) ->
            editor.putString(key, value)
        }
        editor.apply()
    }

    fun setPaperFollowing(following: Boolean) { paperFollowsLatest = following }

    fun hasRestoredPaper(): Boolean =
        _cloudPaperOrigins.value[historyScope] == true

    /** Identity of the paper source: user, connection mode and session. */
    internal fun paperSelection(
        mode: String = connectionMode.value,
        session: String = activeSessionKey.value
    ): String = "${auth.currentUserId}|$mode|$session"

    /**
     * Never returns bounds of another selection. Stale bounds are replaced by empty ones for this
     * selection, and that replacement is not written back to paperBounds.
     */
    internal fun currentPaperBounds(selection: String = paperSelection()): ChatPaperBounds =
        paperBounds.value.takeIf { it.selection == selection }
            ?: ChatPaperBounds(selection)

    /**
     * Null when the window belongs to another selection or the bounds are frozen. Every paging
     * method starts here, so frozen bounds stop them all.
     */
    internal fun currentPaperWindow(): ChatPaperWindow? {
        val selection = paperSelection()
        val window = paperWindow.value
        return window.takeIf {
            it.selection == selection && !currentPaperBounds(selection).frozen
        }
    }

    /**
     * Pins an open lower bound to the first loaded row. Bounds derived from the result keep the
     * rows already shown, instead of re-anchoring on the newest 80 as paperRows does without a
     * lower bound.
     */
    internal fun ChatPaperBounds.resolved(
        rows: ChatPaperWindow
    ): ChatPaperBounds = if (lower == null && rows.rows.isNotEmpty()) {
        copy(lower = rows.rows.first().paperKey)
    } else {
        this
    }

    /** Rows for the given bounds; without a lower bound the window anchors on the
     *  oldest of the newest rows of the session. */
    internal fun paperRows(
        mode: String,
        session: String,
        bounds: ChatPaperBounds
    ): Flow<List<ChatMessage>> = bounds.lower?.let { lower ->
        bounds.upper?.let { upper ->
            chatMessageDao.windowBetween(
                mode,
                session,
                lower.timestamp,
                lower.id,
                upper.timestamp,
                upper.id,
                PAPER_WINDOW_LIMIT
            )
        } ?: chatMessageDao.windowFrom(
            mode,
            session,
            lower.timestamp,
            lower.id,
            PAPER_WINDOW_LIMIT
        )
    } ?: flow {
        // lastOrNull is the oldest of up to 80 newest keys. Example: with 200 stored rows, the
        // window opens at the 80th newest and reads forward to the newest, capped at 10,000 rows.
        val anchor = chatMessageDao.newestKeys(
            mode,
            session,
            PAPER_INITIAL_PAINT_LIMIT
        ).lastOrNull() ?: run {
            emit(emptyList())
            // No rows yet: show an empty window, then anchor on the first row to arrive.
            val first = chatMessageDao
                .newestWindow(mode, session, PAPER_INITIAL_PAINT_LIMIT)
                .first { it.isNotEmpty() }
                .first()
            ChatPaperKeyRow(first.timestamp, first.messageId)
        }
        // emitAll keeps this flow running for as long as the DAO flow emits, so rows stored later
        // in range appear without new bounds.
        emitAll(chatMessageDao.windowFrom(
            mode,
            session,
            anchor.timestamp,
            anchor.messageId,
            PAPER_WINDOW_LIMIT
        ))
    }

    /** Rows are accepted only while their bounds are still the current paper bounds. */
    internal fun acceptsPaperRows(rows: List<ChatMessage>, bounds: ChatPaperBounds): Boolean =
        paperWindowCurrent(this, bounds)

    /**
     * As with acceptsPaperRows, the content is not inspected; only whether the bounds are still
     * current.
     */
    internal fun acceptsPaperWindow(window: ChatPaperWindow, bounds: ChatPaperBounds): Boolean =
        paperWindowCurrent(this, bounds)

    /** One window of [rows] with its edge flags, built by [PaperWindowMapCollector]. */
    internal suspend fun paperWindowOf(
        rows: List<ChatMessage>,
        bounds: ChatPaperBounds,
        mode: String,
        session: String
    ): ChatPaperWindow = PaperWindowMapFlow(flowOf(rows), bounds, this, mode, session).first()

    /**
     * AttachNewer and attachOlderLocal share paperWindowJob, so only one attach runs at a time. A
     * request that arrives during a running attach is dropped, not queued. The unload requests run
     * synchronously.
     */
    fun applyPaperWindowRequest(request: PaperWindowRequest) {
        when (request) {
            PaperWindowRequest.AttachOlder -> attachOlderLocal()
            PaperWindowRequest.AttachNewer -> {
                if (paperWindowJob?.isActive != true) {
                    paperWindowJob = viewModelScope.launch { attachNewerLocalNow() }
                }
            }
            is PaperWindowRequest.UnloadHead -> unloadPaperHead(request.beforeId)
            is PaperWindowRequest.UnloadTail -> unloadPaperTail(request.fromId)
        }
    }


    /**
     * Ignored while any attach runs. Otherwise the attach runs in viewModelScope and is tracked by
     * paperWindowJob.
     */
    fun attachOlderLocal() {
        if (paperWindowJob?.isActive == true) return
        paperWindowJob = viewModelScope.launch { attachOlderLocalNow() }
    }

    /**
     * Returns after 5 s even if the window never satisfies ready, so callers cannot tell a timeout
     * from success.
     */
    internal suspend fun awaitPaperWindow(selection: String, ready: (ChatPaperWindow) -> Boolean) {
        withTimeoutOrNull(5_000) {
            paperWindow.first { window -> window.selection == selection && ready(window) }
        }
    }

    /**
     * account here is read from activeSessionKey. Example: if the oldest loaded row has key K,
     * keysBefore returns up to 80 keys before K; the last one becomes the new lower bound, which
     * extends the window by up to 80 rows.
     */
    suspend fun attachOlderLocalNow(): Boolean {
        val selection = paperSelection()
        val mode = connectionMode.value
        val account = activeSessionKey.value
        val visibleWindow = currentPaperWindow() ?: return false
        val oldest = visibleWindow.rows.firstOrNull() ?: return false
        if (!visibleWindow.hasOlderLocal) return false

        val beforeBounds = currentPaperBounds(selection)
        val older = chatMessageDao.keysBefore(
            mode, account, oldest.timestamp, oldest.messageId, 80,
        )
        val olderPage = older.lastOrNull()
        if (olderPage == null) return false
        // Both checks after the suspending read drop the request when the selection or the bounds
        // moved, or when the oldest visible row changed, while the keys were being read.
        if (paperSelection() != selection || currentPaperBounds(selection) != beforeBounds) return false
        if (currentPaperWindow()?.rows?.firstOrNull()?.messageId != oldest.messageId) return false

        // resolved pins only the lower side, and copy then replaces it. The upper bound stays as
        // it was, so a null upper keeps following the latest rows.
        paperBounds.value = beforeBounds.resolved(visibleWindow).copy(lower = olderPage.paperKey)
        awaitPaperWindow(selection) { it.rows.firstOrNull()?.messageId == olderPage.messageId }
        return true
    }

    suspend fun attachNewerLocalNow(): Boolean {
        val selection = paperSelection()
        val mode = connectionMode.value
        val account = activeSessionKey.value
        val visibleWindow = currentPaperWindow() ?: return false
        val beforeBounds = currentPaperBounds(selection)
        // A window with no upper bound already follows the latest rows, so there is nothing newer
        // to attach.
        if (beforeBounds.upper == null) return false
        val newest = visibleWindow.rows.lastOrNull() ?: return false
        // One extra key tells whether more than a full page follows.
        val newer = chatMessageDao.keysAfter(
            mode, account, newest.timestamp, newest.messageId, 81,
        )
        if (paperSelection() != selection || currentPaperBounds(selection) != beforeBounds) return false

        // With more than 80 newer keys, the 80th becomes the new upper bound. With 80 or fewer,
        // upper becomes null and the window follows the latest again. Example: 81 keys gives upper
        // = newer[79]; 40 keys gives null.
        paperBounds.value = beforeBounds.resolved(visibleWindow).copy(
            upper = newer.takeIf { it.size > 80 }?.getOrNull(80 - 1)
                ?.paperKey,
        )
        // Waits until the newest shown row changes or the window stops being detached, or until
        // the 5 s limit.
        awaitPaperWindow(selection) { loaded ->
            loaded.rows.lastOrNull()?.messageId != newest.messageId || !loaded.detached
        }
        return true
    }

    /**
     * Drops rows before beforeId by moving the lower bound onto it. Index 0 or an id that is not
     * found leaves the window unchanged.
     */
    fun unloadPaperHead(beforeId: String) {
        if (paperWindowJob?.isActive == true) return
        val visibleWindow = currentPaperWindow() ?: return
        val beforeIndex = visibleWindow.rows.indexOfFirst { it.messageId == beforeId }
        if (beforeIndex <= 0) return
        paperBounds.value = currentPaperBounds(visibleWindow.selection).copy(
            lower = visibleWindow.rows[beforeIndex].paperKey,
        )
    }

    /**
     * Keeps rows up to the one before fromId. Refused while following the latest rows, because the
     * null upper bound is what lets new rows appear.
     */
    fun unloadPaperTail(fromId: String) {
        if (paperWindowJob?.isActive == true || paperFollowsLatest) return
        val visibleWindow = currentPaperWindow() ?: return
        val fromIndex = visibleWindow.rows.indexOfFirst { it.messageId == fromId }
        if (fromIndex <= 0) return
        paperBounds.value = currentPaperBounds(visibleWindow.selection).resolved(visibleWindow)
            .copy(upper = visibleWindow.rows[fromIndex - 1].paperKey)
    }

    /**
     * Narrows the window to fromId through throughId; throughId defaults to the last row. When
     * through is the last row, the upper bound stays as it was. Selecting the whole window is a
     * no-op. Unlike the unload methods, this cancels a running attach instead of yielding to it.
     */
    fun shrinkPaperWindow(fromId: String, throughId: String?) {
        val visibleWindow = currentPaperWindow() ?: return
        val visibleRows = visibleWindow.rows
        val from = visibleRows.indexOfFirst { it.messageId == fromId }
        val through = throughId?.let { id -> visibleRows.indexOfFirst { it.messageId == id } } ?: visibleRows.lastIndex
        if (from < 0 || through < from || (from == 0 && through == visibleRows.lastIndex)) return
        paperWindowJob?.cancel()
        val bounds = currentPaperBounds(visibleWindow.selection)
        paperBounds.value = bounds.copy(
            lower = visibleRows[from].paperKey,
            upper = if (through < visibleRows.lastIndex) visibleRows[through].paperKey else bounds.upper,
        )
    }

    /**
     * Acts only when the window has an upper bound. Otherwise it already follows the latest rows
     * and returns false without emitting the pin signal.
     */
    fun reanchorPaperToLatest(localAction: Boolean = false): Boolean {
        val selection = paperSelection()
        if (currentPaperBounds(selection).upper == null) return false
        paperWindowJob?.cancel()
        paperBounds.value = ChatPaperBounds(selection)
        if (localAction) _paperPinnedToLatest.tryEmit(Unit)
        return true
    }

    // Upper bound on the backward pages read while looking for a stored prompt.
    internal val maxLookupPages = 20

    /**
     * Returns true at once when the row is already shown. Otherwise it opens a window with up to
     * 12 keys before the target and 12 after it. keysAfter asks for 13: a 13th key means more rows
     * follow, and then the 12th becomes the upper bound; otherwise upper is null and the window
     * follows the latest.
     */
    suspend fun locateStoredPrompt(id: String): Boolean {
        val generation = paperSelection()
        val mode = connectionMode.value
        val session = activeSessionKey.value
        if (currentPaperWindow()?.rows?.any { it.messageId == id } == true) return true

        val target = chatMessageDao.getMessage(mode, session, id) ?: return false
        val older = chatMessageDao.keysBefore(
            mode,
            session,
            target.timestamp,
            target.messageId,
            12
        )
        val newer = chatMessageDao.keysAfter(
            mode,
            session,
            target.timestamp,
            target.messageId,
            12 + 1
        )
        if (paperSelection() != generation) return false

        paperWindowJob?.cancel()
        paperBounds.value = ChatPaperBounds(
            selection = generation,
            lower = older.lastOrNull()?.paperKey ?: target.paperKey,
            upper = if (newer.size > 12) {
                newer[12 - 1].paperKey
            } else {
                null
            }
        )
        awaitPaperWindow(generation) { window ->
            window.rows.any { it.messageId == id }
        }
        return paperSelection() == generation
    }

    /**
     * Runs only when older stored rows exist below the window. keysAfter from Long.MIN_VALUE
     * starts at the oldest stored key. The first key becomes the lower bound, and the upper bound
     * is the 80th key when 81 came back, else null.
     */
    suspend fun movePaperToOldestStored() {
        val generation = paperSelection()
        val mode = connectionMode.value
        val session = activeSessionKey.value
        currentPaperWindow()?.takeIf { it.hasOlderLocal } ?: return
        val newer = chatMessageDao.keysAfter(
            mode,
            session,
            Long.MIN_VALUE,
            "",
            80 + 1
        )
        val first = newer.firstOrNull() ?: return
        if (paperSelection() != generation) return
        paperWindowJob?.cancel()
        paperBounds.value = ChatPaperBounds(
            selection = generation,
            lower = first.paperKey,
            upper = if (newer.size > 80) {
                newer[80 - 1].paperKey
            } else {
                null
            }
        )
        awaitPaperWindow(generation) {
            it.rows.firstOrNull()?.messageId == first.messageId &&
                !it.hasOlderLocal
        }
    }

    /**
     * Looks backward from the oldest loaded row, one page of stored user rows
     * at a time, for the nearest row that has a prompt label.
     */
    internal suspend fun storedPromptBeforeWindow(): QuanemexCloudPromptLookup.Found? {
        val generation = paperSelection()
        val mode = connectionMode.value
        val session = activeSessionKey.value
        var cursor = currentPaperWindow()?.rows?.firstOrNull()?.paperKey ?: return null
        // At most maxLookupPages pages of 100 user rows are read, so up to 2,000 rows. A short
        // page ends the search early, and a selection change between reads returns null.
        repeat(maxLookupPages) {
            val page = chatMessageDao.userRowsBefore(
                mode,
                session,
                cursor.timestamp,
                cursor.id,
                100
            )
            if (paperSelection() != generation) return null
            page.firstNotNullOfOrNull { entity ->
                QuanemexCloudPromptPolicy.promptLabel(entity)?.let {
                    QuanemexCloudPromptLookup.Found(entity.messageId, it)
                }
            }?.let { return it }
            // A partial page means no older rows are stored.
            if (page.size < 100) return null
            cursor = page.last().paperKey
        }
        return null
    }

    /**
     * Ids are deduplicated, then read in chunks of 500, so 1,200 ids take 3 DAO calls. Ids with no
     * stored row are simply absent from the map.
     */
    internal suspend fun storedRows(
        mode: String,
        session: String,
        ids: Collection<String>
    ): Map<String, ChatMessage> =
        ids.distinct()
            .chunked(500)
            .flatMap { chatMessageDao.getMessagesByIds(mode, session, it) }
            .associateBy { it.messageId }
    /**
     * Besides mode and session, the scope includes the interrupt store generation and the user id.
     * A change in any of them invalidates work tagged with the old scope.
     */
    val historyScope: String
        get() = "${CodexInterruptStore.generation}|${auth.getCurrentUserId()}" +
            "|${connectionMode.value}|${activeSessionKey.value}"

    // Rows that fall inside the paper window's key range must match the content it shows.
    internal fun paperShows(window: ChatPaperWindow, rows: List<ChatMessage>): Boolean {
        val paperRows = window.rows
        if (paperRows.isEmpty()) return false
        val firstKey = paperRows.first().paperKey
        val lastKey = paperRows.last().paperKey.takeIf { window.detached }
        val shownById = paperRows.associateBy { it.messageId }
        return rows.all { message ->
            val key = message.paperKey
            val inWindow = key >= firstKey && (lastKey == null || key <= lastKey)
            !inWindow || shownById[message.messageId]?.content == message.content
        }
    }

    /**
     * Works only for paging modes, non-draft sessions and a connected socket. Without force,
     * shouldSendGetHistory may refuse a repeat within the same scope. Each send replaces the
     * timeout job, so only the newest request can be marked failed.
     */
    internal fun requestUpstreamSync(force: Boolean = false): Boolean {
        val scope = historyScope
        val sessionKey = activeSessionKey.value
        if (connectionMode.value !in setOf("cloud", "myopenclaw", "myhermes") ||
            QuanemexChatSessionPolicy.isDraft(sessionKey)
        ) return false
        if (connectionState.value != ConnectionState.CONNECTED) return false
        val now = System.currentTimeMillis()
        val lastSentAt = cloudUpstreamSentAt?.takeIf { it.first == scope }?.second
        if (!force && !ChatHistoryRefreshPolicy.shouldSendGetHistory(lastSentAt, now)) return false
        cloudUpstreamSentAt = scope to now
        val request = wsManager.sendGetHistory(sessionKey)
        cloudUpstreamRequest = request
        cloudUpstream.value = scope to CloudUpstreamSync.Pending
        cloudUpstreamTimeoutJob?.cancel()
        // Marks the request as failed when no reply arrives within 15 seconds.
        cloudUpstreamTimeoutJob = viewModelScope.launch {
            delay(15_000L)
            // Both the request id and the scope must be unchanged. A newer request replaces
            // cloudUpstreamRequest and so disarms this timeout.
            if (cloudUpstreamRequest == request && scope == historyScope) {
                cloudUpstreamRequest = null
                cloudUpstream.value = scope to CloudUpstreamSync.Failed(CloudHistoryReadFailure.NOT_RESPONDING)
                scheduleCloudHistoryRetry(scope)
            }
        }
        return true
    }

    /**
     * && binds tighter than ||. The result is true after a failed sync, or in relay modes when no
     * sync has been recorded for this scope.
     */
    internal fun upstreamNeedsSync(scope: String): Boolean {
        val sync = cloudUpstream.value?.takeIf { it.first == scope }?.second
        return sync is CloudUpstreamSync.Failed ||
            connectionMode.value in CloudHistoryRecoveryPolicy.relayModes && sync == null
    }

    /**
     * Only one catch-up runs at a time, and a call for another scope resets the old one first. A
     * pending retry is cancelled here, since this call serves as the retry.
     */
    fun requestCloudHistoryCatchUp() {
        val sessionKey = activeSessionKey.value
        val connectionMode = connectionMode.value
        val userId = auth.getCurrentUserId()
        if (userId == null ||
            connectionMode !in setOf("cloud", "myopenclaw", "myhermes") ||
            QuanemexChatSessionPolicy.isDraft(sessionKey)
        ) return
        val scope = historyScope
        if (cloudCatchUpScope != null && cloudCatchUpScope != scope) resetCloudCatchUp()
        if (cloudCatchUpJob?.isActive == true) return
        cloudRetryJob?.cancel()
        cloudRetryJob = null
        cloudCatchUpScope = scope
        val checkpointKey = CloudHistoryCheckpointPolicy.key(userId, connectionMode, sessionKey)
        // The overlay is taken once per hold. A later call while one is set keeps the first
        // snapshot.
        if (historyOverlay.value == null) {
            historyOverlay.value = CloudHistoryOverlay(
                _streamingText.value,
                _streamingThinking.value,
                _thinkingActive.value,
                _activeToolCalls.value
            )
        }
        // viewModelScope dispatches on Main.immediate, so an eager launch could run the body
        // before cloudCatchUpJob and the completion handler are set. LAZY plus start() below makes
        // sure both are assigned first.
        // Set by the job when rows arrived while it read, so another pass is needed.
        val followUp = Ref.BooleanRef()
        val job = viewModelScope.launch(start = CoroutineStart.LAZY) {
            CloudHistoryCatchUpJob(this@ChatViewModel, connectionMode, sessionKey, scope, checkpointKey, followUp).run()
        }
        cloudCatchUpJob = job
        // The completion handler cannot suspend, so the release and the retry run in a new
        // coroutine. The held rows are released only after a successful run, while no retry is
        // pending for this scope and the hold still belongs to it.
        job.invokeOnCompletion { error ->
            CloudHistoryCatchUpCleanup(this@ChatViewModel, job, scope, error, followUp).finish()
            viewModelScope.launch {
                if (error == null &&
                    cloudRetryScope != scope &&
                    cloudCatchUpScope == scope
                ) {
                    releaseCloudHold(scope)
                }
                if (
                    CloudHistoryRecoveryPolicy.completionShouldScheduleRetry(
                        error == null,
                        cloudCatchUpScope == scope,
                        cloudRetryScope == scope
                    )
                ) {
                    scheduleCloudHistoryRetry(scope)
                }
            }
        }
        job.start()
    }

    /**
     * Clears every catch-up, retry and manual-refresh field for the old scope. Held rows are
     * discarded here, not written.
     */
    internal fun resetCloudCatchUp() {
        cloudCatchUpJob?.cancel()
        cloudCatchUpJob = null
        cloudCatchUpScope = null
        cloudCatchUpBatch = null
        heldCloudRows.clear()
        cloudLiveRevision = 0L
        cloudLegacyRevision = 0L
        capturedLegacyRevision = 0L
        cloudInvalidations.reset()
        capturedInvalidationRevision = 0L
        cloudPushProofs.clear()
        manualRefreshAwaitingInvalidation = false
        refreshTimeoutJob?.cancel()
        _refreshState.value = RefreshState.IDLE
        historyOverlay.value = null
        cloudRetryJob?.cancel()
        cloudRetryJob = null
        cloudRetryScope = null
        cloudRetryAttempt = 0
        firstPaperFailure.value = null
    }

    /**
     * The map is cleared before the insert. If the scope changes before the insert runs, the held
     * rows are dropped rather than kept.
     */
    internal suspend fun releaseCloudHold(scope: String) {
        if (cloudCatchUpScope != scope) return
        cloudCatchUpScope = null
        historyOverlay.value = null
        val heldRows = heldCloudRows.values.toList()
        heldCloudRows.clear()
        if (heldRows.isNotEmpty()) {
            chatMessageDao.insertHistoryIfCurrent(heldRows) { scope == historyScope }
        }
    }

    /**
     * The first-paper failure is recorded only while nothing is shown and the end of history was
     * not reached for this scope. When the policy allows, the badge shows FAILURE and dismisses
     * itself after 3 s. A retry is scheduled in every case.
     */
    internal suspend fun failCloudCatchUp(scope: String, error: Throwable) {
        if (messages.value.isEmpty() && _historyEndScope.value != scope) {
            firstPaperFailure.value = scope to CloudHistoryReadFailure.of(error)
        }
        if (CloudHistoryRecoveryPolicy.showsFailureBadge(_refreshState.value == RefreshState.LOADING)) {
            refreshTimeoutJob?.cancel()
            _refreshState.value = RefreshState.FAILURE
            scheduleRefreshBadgeDismiss()
        }
        manualRefreshAwaitingInvalidation = false
        val batch = cloudCatchUpBatch?.takeIf { it.scope == scope }
        val outcome = CloudHistoryRecoveryPolicy.afterFailure(
            batch?.started == true,
            batch?.complete == true,
            error is CloudHistoryInvalidPageException ||
                CloudHistoryRecoveryPolicy.isCursorUnavailable(error)
        )
        if (outcome.dropBatch) cloudCatchUpBatch = null
        if (!outcome.keepHold) releaseCloudHold(scope)
        scheduleCloudHistoryRetry(scope)
        Log.w(TAG, "History catch-up failed: " + error.javaClass.simpleName)
    }

    /**
     * At most one retry is pending. A call while one is active only updates the scope, and resets
     * the attempt count when the scope is new. Example: three retries in a row pass 0, 1 and 2 to
     * retryDelayMs.
     */
    internal fun scheduleCloudHistoryRetry(scope: String) {
        if (cloudRetryScope != scope) cloudRetryAttempt = 0
        cloudRetryScope = scope
        if (cloudRetryJob?.isActive == true) return
        val delayMs = CloudHistoryRecoveryPolicy.retryDelayMs(cloudRetryAttempt++)
        cloudRetryJob = viewModelScope.launch {
            delay(delayMs)
            val currentScope = historyScope
            // The connectivity argument is true when the socket is connected or the device has no
            // validated network.
            if (
                !CloudHistoryRecoveryPolicy.shouldRunScheduledRetry(
                    cloudRetryScope == scope,
                    currentScope == scope,
                    connectionState.value == ConnectionState.CONNECTED || getApplication<Application>().isNetworkEffectivelyOffline(),
                    cloudRetryJob?.isActive == true,
                    cloudCatchUpJob?.isActive == true
                )
            ) {
                return@launch
            }
            // upstreamRequestReady decides from whether a sync was needed and whether one was
            // sent. When it says ready, the retry ends here instead of starting a catch-up.
            val needsSync = upstreamNeedsSync(currentScope)
            if (
                CloudHistoryRecoveryPolicy.upstreamRequestReady(
                    needsSync,
                    needsSync && requestUpstreamSync()
                )
            ) return@launch
            requestCloudHistoryCatchUp()
        }
    }

    /**
     * Reconnects when offline, or asks for the upstream sync it needs. firstPaperRetrying is set
     * only when a catch-up is actually running afterwards.
     */
    fun retryCloudHistoryNow() {
        val scope = historyScope
        if (connectionState.value != ConnectionState.CONNECTED) {
            wsManager.reconnectNow()
        } else if (upstreamNeedsSync(scope)) {
            requestUpstreamSync()
        }
        requestCloudHistoryCatchUp()
        if (cloudCatchUpJob?.isActive == true) firstPaperRetrying.value = scope
    }

    /**
     * optionalString gives null for missing, JSON-null or non-string fields. A delivered user row
     * becomes TARGET_DELIVERED in any mode; other rows get turn fields applied only in cloud mode.
     */
    internal fun cloudHistoryTurn(data: JSONObject, row: ChatMessage): ChatMessage {
        val optionalString = { field: String ->
            data.takeUnless { it.isNull(field) }?.opt(field) as? String
        }
        if (row.role == "user" && data.opt("targetDelivered") == true) {
            return row.copy(turnStatus = ChatMessage.TARGET_DELIVERED)
        }
        return if (row.connectionMode != "cloud") row else FastClawTurnFramePolicy.applyHistoryTurn(
            row,
            optionalString("turnStatus"),
            optionalString("error"),
            optionalString("errorCode")
        )
    }

    /**
     * getJSONArray and getString throw JSONException when messages, role, content, id or
     * created_at is missing. Attachments and tool calls stay as raw JSON text on the row.
     */
    internal fun decodeCloudHistoryRows(
        data: JSONObject, sessionKey: String, mode: String
    ): List<ChatMessage> {
        val arr = data.getJSONArray("messages")
        return (0 until arr.length()).map { i ->
            val m = arr.getJSONObject(i)
            val attachmentsSource = m.optJSONArray("attachments")
            val role = m.getString("role")
            val content = QuanemexCloudPromptPolicy.storedUserContent(
                role,
                m.getString("content"),
                (attachmentsSource?.length() ?: 0) > 0
            )
            val id = m.getString("id")
            val createdAtStr = m.getString("created_at")
            // A timestamp that cannot be parsed becomes the current time, which places the row at
            // the newest end of the window.
            val timestamp = parseIso8601ToMillis(createdAtStr)
            val attachmentsStr = attachmentsSource?.toString()
            val toolCalls = m.optJSONArray("toolCalls")?.toString()
            val proactive = m.optBoolean("proactive")
            cloudHistoryTurn(m, ChatMessage(
                messageId = id,
                role = role,
                content = content,
                timestamp = timestamp,
                sessionKey = sessionKey,
                connectionMode = mode,
                attachmentsJson = attachmentsStr,
                toolCallsJson = toolCalls,
                isProactive = proactive
            ))
        }
    }

    /**
     * Persists one live cloud row for the confirmed connection mode.
     *
     * When the catch-up scope equals the current history scope and the row belongs to the
     * active session, the row is held in memory instead (rows without a stable id only bump
     * the legacy revision). Otherwise it is inserted as long as the history scope is unchanged.
     */
    internal suspend fun persistCloudLiveRow(row: ChatMessage, stableId: Boolean) {
        val scope = historyScope
        // Rows for any mode other than the one both selected and confirmed by the socket are
        // dropped, not stored.
        if (row.connectionMode != connectionMode.value
            || wsManager.confirmedConnectionMode.value != row.connectionMode
        ) return
        if (cloudCatchUpScope == scope && row.sessionKey == activeSessionKey.value) {
            cloudLiveRevision += 1
            if (stableId) {
                heldCloudRows[row.messageId] = row
            } else {
                cloudLegacyRevision += 1
            }
            return
        }

        chatMessageDao.insertHistoryIfCurrent(listOf(row)) {
            scope == historyScope
        }
    }

    /** Cursor or oldest known row id before which older cloud history is requested. */
    internal suspend fun olderCloudHistoryBefore(): String? {
        val selection = activeSessionKey.value
        val mode = connectionMode.value
        // Prefers the cursor saved for this scope. Next comes the oldest loaded row when nothing
        // older is stored locally, and last the oldest stored id. selection holds the session key
        // here.
        olderHistoryCursor
            ?.takeIf { historyCursorScope == historyScope }
            ?.let { return it }
        val window = currentPaperWindow()
            ?.takeIf { !it.hasOlderLocal }
            ?.rows
            ?.firstOrNull()
        if (window != null) return window.messageId
        return chatMessageDao.oldestId(mode, selection)
    }

    /**
     * Lower paper key for a latest-paper follower whose window lags more than
     * BIG_GAP_THRESHOLD unstored joined rows behind its newest row, or null otherwise.
     */
    internal fun paperBigGapLower(
        selection: String,
        joined: List<ChatMessage>,
        stored: Map<String, ChatMessage>
    ): ChatPaperKey? {
        if (!paperFollowsLatest) return null
        val bounds = currentPaperBounds(selection)
        if (bounds.upper != null || bounds.frozen) return null
        val current = paperWindow.value.takeIf { it.selection == selection } ?: return null
        val lagKey = current.rows.lastOrNull()?.paperKey ?: return null
        val above = joined.count { stored[it.messageId] == null && it.paperKey > lagKey }
        if (above <= BIG_GAP_THRESHOLD) return null
        // Keep the newest BIG_GAP_WINDOW keys of the joined and windowed rows.
        val allKeys = buildList {
            addAll(joined.map { it.paperKey })
            addAll(current.rows.map { it.paperKey })
        }.distinct().sorted()
        // Example: 30 distinct keys give index 14, so the lower bound keeps the 16 newest. With 10
        // keys the index is 0 and all are kept.
        return allKeys[max(0, allKeys.size - BIG_GAP_WINDOW)]
    }

    /**
     * Stored rows are searched first. The cloud is paged only when they give nothing, the scope is
     * unchanged and the end of history was not reached. Each page checks the scope and the session
     * key and throws when either changed.
     */
    internal suspend fun lookupOlderCloudPrompt(): QuanemexCloudPromptLookup {
        val scope = historyScope
        val sessionKey = activeSessionKey.value
        val mode = connectionMode.value
        if (mode !in CLOUD_PAGE_MODES) return QuanemexCloudPromptLookup.HistoryStart

        val storedPrompt = storedPromptBeforeWindow()
        if (storedPrompt != null) return storedPrompt
        if (scope != historyScope) return QuanemexCloudPromptLookup.Unavailable
        if (_historyEndScope.value == scope) return QuanemexCloudPromptLookup.HistoryStart

        val initialBefore = olderCloudHistoryBefore()
            ?: return QuanemexCloudPromptLookup.Unavailable
        return QuanemexCloudPromptPolicy.lookup(initialBefore) { beforeCursor ->
            val data = cloudApi.getCloudHistoryPage(sessionKey, beforeCursor, mode)
            coroutineContext.ensureActive()
            check(scope == historyScope) { "History scope changed" }
            check(data.getString("sessionKey") == sessionKey)
            QuanemexCloudPromptPage(
                rows = decodeCloudHistoryRows(data, sessionKey, mode),
                cursor = data.optString("cursor").takeIf {
                    // With Android's org.json, optString turns a JSON null into the text null,
                    // hence the second test.
                    it.isNotBlank() && it != "null"
                },
                hasMore = data.getBoolean("hasMore")
            )
        }
    }

    /**
     * Local older rows are attached first; only when there are none is a cloud page fetched. The
     * lower bound is widened before the insert so the new rows fall inside the window. Afterwards
     * it waits up to 15 s for them to appear in messages; withTimeout throws on expiry.
     */
    suspend fun loadOlderCloudHistory(): Boolean {
        val scope = historyScope
        val session = activeSessionKey.value
        val mode = connectionMode.value
        val window = currentPaperWindow()
        if (window?.hasOlderLocal == true) return attachOlderLocalNow()
        val before = olderCloudHistoryBefore() ?: return false
        if (mode !in setOf("cloud", "myopenclaw", "myhermes") || _historyEndScope.value == scope) return false
        val response = cloudApi.getCloudHistoryPage(
            session = session,
            before = before,
            connectionMode = mode,
        )
        currentCoroutineContext().ensureActive()
        if (scope != historyScope) return false
        check(response.getString("sessionKey") == session)
        val hasMore = response.getBoolean("hasMore")
        val olderMessages = decodeCloudHistoryRows(response, session, mode)
        val nextCursor = response.optString("cursor")
            .takeIf { it.isNotBlank() && it != "null" }
        // Example: hasMore true with an empty page, a missing cursor or the same cursor as before
        // throws IllegalStateException instead of requesting the same page again.
        check(!hasMore || olderMessages.isNotEmpty() && nextCursor != null && nextCursor != before) {
            "History cursor did not advance"
        }
        val key = paperSelection(mode, session)
        val oldest = olderMessages.minOfOrNull { it.paperKey }
        val loaded = currentPaperWindow()
        val current = currentPaperBounds(key)
        // The lower bound moves only outward, and never while frozen. A page older than the window
        // widens it, and a page inside it changes nothing.
        if (oldest != null && loaded != null && !current.frozen) {
            val resolved = current.resolved(loaded)
            val lower = resolved.lower
            if (lower != null && oldest < lower) {
                paperBounds.value = resolved.copy(lower = oldest)
            }
        }
        if (olderMessages.isNotEmpty() && !chatMessageDao.insertHistoryIfCurrent(olderMessages) { scope == historyScope }) return false
        if (scope != historyScope) return false
        if (!hasMore) _historyEndScope.value = scope
        historyCursorScope = scope
        olderHistoryCursor = nextCursor
        // Wait until the inserted rows are visible in the message flow.
        if (olderMessages.isNotEmpty()) withTimeout(15_000) {
            messages.first { currentMessages ->
                olderMessages.all { incoming -> currentMessages.any { it.messageId == incoming.messageId } }
            }
        }
        return scope == historyScope
    }

    fun setQuotedText(text: String?) {
        _quotedText.value = text
    }

    /** Reads [uri] into a pending attachment and starts its upload. The account, connection
     * mode and session are captured first and checked again after reading; the result is the
     * attachment id, or null when the attachment is dropped. */
    fun addAttachmentFromUri(uri: Uri, limit: Int, computerImages: Boolean = false): Deferred<String?> {
        val account = subscriptions.state.value.account
        val mode = connectionMode.value
        val sessionKey = _activeSessionKey.value
        if (account.userId == null) return CompletableDeferred(null)
        return viewModelScope.async {
            // Capacity is checked here and twice more after reading, since other picks may fill
            // slots while this one reads.
            if (_pendingAttachments.value.size >= limit) return@async null
            val cr = getApplication<Application>().contentResolver
            var mediaType = cr.getType(uri) ?: "application/octet-stream"
            var filename = queryDisplayName(uri) ?: "file_${UUID.randomUUID().toString().take(8)}"
            val originalBytes = try {
                withContext(Dispatchers.IO) { cr.readUriBytes(uri) }
            } catch (e: Exception) {
                Log.w(TAG, "addAttachmentFromUri read failed: ${e.message}")
                null
            } ?: return@async null
            val accountStale = account != subscriptions.state.value.account
            val contextStale = mode != connectionMode.value || sessionKey != _activeSessionKey.value
            val capacityReached = _pendingAttachments.value.size >= limit
            if (accountStale || contextStale || capacityReached) {
                originalBytes.fill(0)
                return@async null
            }
            if (originalBytes.size > MAX_ATTACHMENT_SIZE_BYTES) {
                // Integer division: a file of 75.6 MB reports 75. This branch is reached only
                // above 50 MB.
                val sizeMB = originalBytes.size / (1024 * 1024)
                _composerError.value = String.format(L10n.chatFileTooLarge, sizeMB)
                viewModelScope.launch { clearComposerErrorAfterDelay(this@ChatViewModel) }
                return@async null
            }
            // Computer images that need JPEG are decoded and re-encoded on the Default dispatcher.
            // The file name and media type are changed to match the new bytes.
            val bytes = if (computerImages && ComputerImageStaging.needsJpeg(mediaType, filename)) {
                val jpeg = withContext(Dispatchers.Default) { jpegFromPhoto(originalBytes) }
                originalBytes.fill(0)
                if (jpeg == null) {
                    _composerError.value = if (L10n.isZh) "这张照片无法转换，请换一张。" else "This photo can't be converted. Try another one."
                    return@async null
                }
                filename = ComputerImageStaging.jpegName(filename)
                mediaType = "image/jpeg"
                jpeg
            } else {
                originalBytes
            }
            val accountStaleAfterRead = account != subscriptions.state.value.account
            val capacityReachedAfterRead = _pendingAttachments.value.size >= limit
            if (accountStaleAfterRead || capacityReachedAfterRead) {
                bytes.fill(0)
                return@async null
            }
            // Pixel size is measured only for image types, after any conversion, so it describes
            // the bytes actually staged.
            val pixelSize = if (mediaType.startsWith("image/")) {
                withContext(Dispatchers.Default) { stagedPixelSize(bytes) }
            } else null
            val attachment = PendingAttachment(
                filename = filename,
                mediaType = mediaType,
                bytes = bytes,
                owner = account,
                width = pixelSize?.first,
                height = pixelSize?.second
            )
            _pendingAttachments.value = _pendingAttachments.value + attachment
            // The upload starts right away. Its deferred stays in pickUploads so a later send can
            // await it.
            uploadPendingAttachment(attachment.id)
            attachment.id
        }
    }

    /**
     * runCatching turns any decode or compress failure into null. From API 28, ImageDecoder scales
     * while decoding into a software bitmap; older versions decode fully, then scale and recycle
     * the original. The result is JPEG at quality 70, and the bitmap is recycled after
     * compressing.
     */
    internal fun jpegFromPhoto(bytes: ByteArray): ByteArray? = runCatching {
        val image = if (Build.VERSION.SDK_INT >= 28) {
            ImageDecoder.decodeBitmap(ImageDecoder.createSource(ByteBuffer.wrap(bytes))) { decoder, info, _ ->
                val size = ComputerImageStaging.scaledSize(info.size.width, info.size.height)
                decoder.setTargetSize(size.first, size.second)
                decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            }
        } else {
            val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
            val size = ComputerImageStaging.scaledSize(decoded.width, decoded.height)
            if (size.first == decoded.width && size.second == decoded.height) decoded
            else Bitmap.createScaledBitmap(decoded, size.first, size.second, true).also { decoded.recycle() }
        }
        try {
            ByteArrayOutputStream().use { out ->
                if (!image.compress(Bitmap.CompressFormat.JPEG, 70, out)) return null
                out.toByteArray()
            }
        } finally {
            image.recycle()
        }
    }.getOrNull()

    fun getUnsentWaitingIds(): StateFlow<Set<String>> = waitingSendIds.ids

    /**
     * Results are discarded when the account changed during the upload. Cancellation is rethrown,
     * so a cancelled deferred does not mark the attachment failed.
     */
    internal fun uploadPendingAttachment(attachmentId: String) {
        val attachment = _pendingAttachments.value.firstOrNull { it.id == attachmentId } ?: return
        val owner = attachment.owner
        if (owner != subscriptions.state.value.account) return
        val deferred = viewModelScope.async {
            try {
                val result = cloudApi.uploadMedia(attachment.bytes, attachment.filename, attachment.mediaType, owner)
                if (owner != subscriptions.state.value.account) return@async null
                patchAttachment(attachmentId) { it.copy(uploadedUrl = result.url, uploading = false, failed = false) }
                result.url
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Skip the failure update when the account changed while the upload was running.
                if (owner != subscriptions.state.value.account) return@async null
                Log.w(TAG, "uploadPendingAttachment failed: ${e.message}")
                patchAttachment(attachmentId) { it.copy(uploading = false, failed = true) }
                null
            }
        }
        pickUploads[attachmentId] = deferred
    }

    val chatSessionKey: String get() = _activeSessionKey.value

    /**
     * Mode 0 is Context.MODE_PRIVATE.
     */
    internal val appPreferences = application.getSharedPreferences("ncc_prefs", 0)

    internal fun publishRailFailure() {
        _railRefreshFailed.value =
            railRosterFailed || railSyncFailed || railPresenceView.refreshFailed
    }

    /**
     * At most one push runs. A later choice waits in pendingCloudRailComputerId and is pushed when
     * the running one finishes. Results are discarded after an account change. Success raises
     * railCloudRevision to the highest value seen; a failure marks the rail failed only while this
     * id is still pending.
     */
    internal fun pushRailComputer(id: String, refreshOnFailure: Boolean) {
        val active = railSyncJob
        if (active?.isActive == true) return
        val accountId = railAccountId ?: return
        val accountGeneration = railAccountGeneration
        fun matchesCurrentAccount(): Boolean =
            accountId == railAccountId && accountGeneration == railAccountGeneration
        val baseRevision = railCloudRevision ?: 0
        // Records the revision this push is based on, which reconcileRailCloudSelection later
        // passes to the policy.
        if (pendingCloudRailComputerId == id) {
            pendingCloudRailBaseRevision = baseRevision
        }
        railSyncJob = viewModelScope.launch {
            try {
                val preference = cloudApi.setCurrentControlDevice(id, baseRevision)
                if (!matchesCurrentAccount()) return@launch
                railCloudRevision = maxOf(railCloudRevision ?: 0, preference.revision)
                railSelectionEpoch += 1
                if (pendingCloudRailComputerId == id) {
                    pendingCloudRailComputerId = null
                    pendingCloudRailBaseRevision = null
                }
                railSyncFailed = false
                publishRailFailure()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (!matchesCurrentAccount()) return@launch
                if (pendingCloudRailComputerId == id) {
                    railSyncFailed = true
                    publishRailFailure()
                    if (refreshOnFailure) {
                        railRetryPastBaseOnce = true
                        refreshRailRoster(force = true)
                    }
                }
            }
            if (!matchesCurrentAccount()) return@launch
            // Cleared only after the account check. A push cut off by an account switch leaves
            // this field to noteRailAccount, which cancels and nulls it.
            railSyncJob = null
            val pending = pendingCloudRailComputerId
            if (pending != null && pending != id) {
                pushRailComputer(pending, refreshOnFailure = true)
            }
        }
    }

    /**
     * Ignores preferences for another account or generation. Otherwise it adopts the cloud
     * revision and lets the policy choose between keep, confirm, abandon, push and adopt. Abandon
     * may adopt the cloud's computer when it differs from the saved one.
     */
    internal fun reconcileRailCloudSelection(preference: ControlDevicePreference) {
        val current = cloudApi.workDevices.railRoster.value
        if (current.accountId != railAccountId ||
            current.accountGeneration != railAccountGeneration
        ) return
        railCloudRevision = preference.revision
        when (val action = AgentRailComputerPolicy.cloudSyncAction(
            pending = pendingCloudRailComputerId,
            cloud = preference.currentControlDeviceId,
            saved = savedRailComputerId,
            computers = current.computers.keys,
            pendingBaseRevision = pendingCloudRailBaseRevision,
            cloudRevision = preference.revision,
            retryPastBase = railRetryPastBaseOnce
        )) {
            AgentRailCloudSync.Keep -> Unit
            AgentRailCloudSync.Confirmed -> clearRailPending()
            is AgentRailCloudSync.Abandon -> {
                clearRailPending()
                val adopted = action.adopt
                    ?.takeIf { it != savedRailComputerId }
                if (adopted != null) applyLocalRailChoice(adopted)
            }
            is AgentRailCloudSync.Push -> pushRailComputer(action.id, refreshOnFailure = false)
            is AgentRailCloudSync.Adopt -> applyLocalRailChoice(action.id)
        }
    }

    internal fun clearRailPending() {
        pendingCloudRailComputerId = null
        pendingCloudRailBaseRevision = null
        railSyncFailed = false
        publishRailFailure()
    }
    fun clearAgentCreationError() {
        _agentCreationError.value = null
    }

    internal val agentSessionKey: String get() = sessionKeyForAgent(_currentAgentId.value)

    // The main agent uses the plain "main" session; other agents get their own scoped key
    internal fun sessionKeyForAgent(agentId: String): String {
        if (agentId == "main") return "main"
        return "agent:$agentId:main"
    }

    fun startNewSession() {
        switchToChatSession("new")
    }

    fun resetCurrentSession() {
        viewModelScope.launch {
            wsManager.resetSession(_activeSessionKey.value)
            chatMessageDao.deleteForSession(connectionMode.value, _activeSessionKey.value)
        }
    }

    fun publishMacAgentRoster(roster: List<PreferredMacAgentSnapshot>) {
        _macAgentRoster.value = roster
    }

    /**
     * A non-blank id pins the rail to that computer and disables extra cloud targets; null or
     * blank returns to the saved choice. Repeating the same id only notes the account.
     */
    fun observeRailComputerSource(id: String?) {
        noteRailAccount()
        val selectedId = id?.takeIf { it.isNotBlank() }
        if (selectedId == observedRailComputerId) return
        observedRailComputerId = selectedId
        _additionalRailComputerIds.value = emptyList()
        _canChooseCloudTargets.value = selectedId == null
        applyRailRoster(cloudApi.workDevices.railRoster.value)
    }

    /**
     * Choosing the computer already chosen only clears the extra targets and re-pushes a pending
     * choice. A new choice is saved locally first, then marked pending and pushed.
     */
    fun chooseRailComputer(id: String) {
        val roster = cloudApi.workDevices.railRoster.value
        if (roster.accountId != railAccountId || roster.accountGeneration != railAccountGeneration) return
        if (id !in roster.computers) return
        val phaseChoice = (_railPhase.value as? AgentRailComputerPhase.Chosen)?.id
        if (phaseChoice == id) {
            _additionalRailComputerIds.value = emptyList()
            if (pendingCloudRailComputerId == id) pushRailComputer(id, refreshOnFailure = true)
            return
        }
        if (!applyLocalRailChoice(id)) return
        pendingCloudRailComputerId = id
        pushRailComputer(id, refreshOnFailure = true)
    }

    /**
     * Saves both the id and a choice-made flag per account, so later roster resolution treats the
     * computer as an explicit choice.
     */
    internal fun applyLocalRailChoice(id: String): Boolean {
        val roster = cloudApi.workDevices.railRoster.value
        val accountId = railAccountId ?: return false
        savedRailComputerId = id
        _additionalRailComputerIds.value = emptyList()
        preferredMacAgentPrefs.edit()
            .putString(AgentRailComputerPolicy.storageKey(accountId), id)
            .putBoolean(AgentRailComputerPolicy.choiceMadeKey(accountId), true)
            .apply()
        applyRailRoster(roster)
        return true
    }

    // Attachments that may go to the computer: owned by the current account, uploaded, and images only
    fun computerSendableAttachments(): List<PendingAttachment>? {
        // Returns null without an error while any upload runs or an attachment belongs to another
        // account. An empty list passes all checks.
        val attachments = _pendingAttachments.value
        if (!attachments.all { it.owner == subscriptions.state.value.account && !it.uploading }) {
            return null
        }
        if (!attachments.all { it.uploadedUrl != null && !it.failed }) {
            _composerError.value = if (L10n.isZh) "\u9644\u4ef6\u4e0a\u4f20\u5931\u8d25,\u8bf7\u91cd\u8bd5"
            else "Attachment upload failed \u2014 try again"
            return null
        }
        if (!attachments.all { ComputerSendMediaPolicy.isSendableImage(it.mediaType) }) {
            _composerError.value = if (L10n.isZh) "\u7535\u8111\u6a21\u5f0f\u53ea\u80fd\u53d1\u9001\u56fe\u7247\u3002"
            else "Only images can be sent to the computer."
            return null
        }
        return attachments
    }

    fun consumeAttachments(sent: List<PendingAttachment>) {
        val sentIds = sent.map { it.id }.toSet()
        _pendingAttachments.value = _pendingAttachments.value.filterNot { it.id in sentIds }
    }

    // Puts back attachments of the current account that are not pending any more, keeping at most five
    fun restoreAttachments(sent: List<PendingAttachment>) {
        val account = subscriptions.state.value.account
        val restorable = sent.filter { attachment ->
            attachment.owner == account && _pendingAttachments.value.none { it.id == attachment.id }
        }
        if (restorable.isNotEmpty()) {
            // Restored items go in front. take(5) drops the newest pending items beyond five.
            _pendingAttachments.value = (restorable + _pendingAttachments.value).take(5)
        }
    }

    fun removePendingAttachment(attachmentId: String) {
        _pendingAttachments.value = _pendingAttachments.value.filter { it.id != attachmentId }
        // Removing the deferred does not cancel the upload. When it finishes, patchAttachment
        // finds no matching id and changes nothing.
        pickUploads.remove(attachmentId)
    }

    internal fun patchAttachment(id: String, transform: (PendingAttachment) -> PendingAttachment) {
        _pendingAttachments.value = _pendingAttachments.value.map { if (it.id == id) transform(it) else it }
    }

    internal fun queryDisplayName(uri: Uri): String? =
        queryDisplayName(getApplication<Application>(), uri)

    /**
     * Older revisions are ignored. An equal or newer one clears any pending choice even when the
     * roster belongs to another account. It then adopts the cloud computer only if the roster
     * lists it and it differs from the saved one.
     */
    fun applyAuthoritativeRailPreference(preference: ControlDevicePreference) {
        if (preference.revision < (railCloudRevision ?: 0)) return
        railCloudRevision = preference.revision
        railSelectionEpoch += 1
        clearRailPending()
        val roster = cloudApi.workDevices.railRoster.value
        if (roster.accountId != railAccountId ||
            roster.accountGeneration != railAccountGeneration
        ) return
        preference.currentControlDeviceId
            ?.takeIf { it in roster.computers && it != savedRailComputerId }
            ?.let(::applyLocalRailChoice)
    }

    fun toggleAdditionalRailComputer(id: String) {
        noteRailAccount()
        val roster = cloudApi.workDevices.railRoster.value
        val choice = (_railPhase.value as? AgentRailComputerPhase.Chosen)?.id ?: return
        if (!_canChooseCloudTargets.value || id == choice ||
            id !in roster.computers || roster.accountId != railAccountId ||
            roster.accountGeneration != railAccountGeneration
        ) return
        val current = _additionalRailComputerIds.value
        // Extra targets never include the chosen computer and are capped at 7. Adding an eighth is
        // ignored, while removing one always works.
        _additionalRailComputerIds.value =
            if (id in current) current - id else if (current.size < 7) current + id else current
    }

    fun retryRailComputer() {
        refreshRailRoster(force = true)
        railPresence.retry()
    }

    /**
     * Going to the background bumps the refresh generation so in-flight roster results are
     * dropped, and cancels the roster and usage jobs. Coming to the foreground requests catch-up
     * and usage, then polls the roster every 30 s in cloud mode. Presence runs only in the
     * foreground in cloud mode.
     */
    internal fun setRailForeground(value: Boolean) {
        railForeground = value
        railPresence.setForeground(value && connectionMode.value == "cloud")
        railLifecycleJob?.cancel()
        if (!value) {
            railRefreshGeneration += 1
            railRosterJob?.cancel()
            railRosterJob = null
            railUsageJob?.cancel()
            railUsageJob = null
            return
        }
        requestCloudHistoryCatchUp()
        refreshMacAgentUsage()
        railLifecycleJob = viewModelScope.launch {
            while (true) {
                if (connectionMode.value == "cloud") refreshRailRoster()
                delay(30_000)
            }
        }
    }

    /**
     * force cancels a running refresh; without it a running one wins. Two reads follow: login
     * devices with the cloud preference, then the bridge catalog. Either failing marks the roster
     * failed, but the other read still runs.
     */
    fun refreshRailRoster(force: Boolean = false) {
        val uid = auth.currentUserId ?: return
        if (!railForeground || connectionMode.value != "cloud") return
        if (railRosterJob?.isActive == true && !force) return
        railRosterJob?.cancel()
        railRefreshGeneration += 1
        val generation = railRefreshGeneration
        val selectionEpoch = railSelectionEpoch
        // Results are dropped when a newer refresh started or the signed-in account changed.
        railRosterJob = viewModelScope.launch {
            var failed = false
            // runCatching also catches cancellation and Errors, so onFailure rethrows them; only
            // ordinary exceptions count as a failed read. return@launch inside it ends the
            // coroutine at once.
            runCatching {
                val response = cloudApi.getLoginDevices(false)
                if (generation != railRefreshGeneration || uid != auth.currentUserId) return@launch
                val revision = response.preference.revision
                if (AgentRailComputerPolicy.acceptsSelectionRead(
                        selectionEpoch, railSelectionEpoch, revision, railCloudRevision
                    )
                ) reconcileRailCloudSelection(response.preference)
                railRetryPastBaseOnce = false
            }.onFailure { error ->
                if (error !is Exception || error is CancellationException) throw error
                failed = true
            }
            if (generation != railRefreshGeneration || uid != auth.currentUserId) return@launch
            runCatching { cloudApi.getAgentBridgeCatalog() }.onFailure { error ->
                if (error !is Exception || error is CancellationException) throw error
                failed = true
            }
            if (generation != railRefreshGeneration || uid != auth.currentUserId) return@launch
            railRosterFailed = failed
            publishRailFailure()
            refreshMacAgentUsage()
        }
    }

    /**
     * Called by every rail entry point. When the account id or generation changed, it wipes
     * drafts, attachments, quotes, rail jobs, pending sync and tiles. It then reloads the usage
     * cache for the new account and restores its saved computer and agent preferences.
     */
    fun noteRailAccount() {
        val account = subscriptions.state.value.account
        val id = account.userId
        val nextGeneration = account.generation
        if (id == railAccountId && nextGeneration == railAccountGeneration) return
        railAccountGeneration = nextGeneration
        railAccountId = id
        computerDrafts.clear()
        computerDraftScope = null
        cloudDraftScope = null
        cloudDrafts.clear()
        _inputDraft.value = ""
        observedRailComputerId = null
        _additionalRailComputerIds.value = emptyList()
        _canChooseCloudTargets.value = true
        _pendingAttachments.value = emptyList()
        pickUploads.clear()
        _quotedText.value = null
        railRefreshGeneration += 1
        railRosterJob?.cancel()
        railRosterJob = null
        railRosterFailed = false
        railSyncJob?.cancel()
        railSyncJob = null
        railCloudRevision = null
        railSelectionEpoch += 1
        pendingCloudRailComputerId = null
        pendingCloudRailBaseRevision = null
        railRetryPastBaseOnce = false
        railSyncFailed = false
        _railPhase.value = AgentRailComputerPhase.Pending
        _railComputers.value = emptyList()
        _railTiles.value = emptyList()
        _macAgentRoster.value = emptyList()
        _railComputerName.value = null
        _railRefreshFailed.value = false
        val cache = id?.let {
            AgentRailUsageSnapshot.decodeCache(
                it, preferredMacAgentPrefs.getString("quanemex.agentRail.usageCache", null), System.currentTimeMillis()
            )
        }.orEmpty()
        // A cache that decodes to nothing for this account is removed from storage, so stale usage
        // of another account is not kept.
        if (cache.isEmpty()) preferredMacAgentPrefs.edit().remove("quanemex.agentRail.usageCache").apply()
        railUsage = cache.mapValues { it.value.first }
        railUsageRaw = cache.mapValues { it.value.second }
        railUsageTarget = null
        railUsageGeneration += 1
        railUsageJob?.cancel(); railUsageJob = null
        railPresence.select(null)
        savedRailComputerId = id?.let { preferredMacAgentPrefs.getString(AgentRailComputerPolicy.storageKey(it), null) }
        _preferredMacAgentIds.value = railPreferences.restore(id)
        agentDisplay.scope(id, null)
    }

    /**
     * An observed computer overrides the saved choice and is never persisted. Usage refreshes only
     * when the target changes, while presence and tiles follow every call.
     */
    fun applyRailRoster(roster: AgentRailRoster) {
        noteRailAccount()
        if (roster.accountId != railAccountId || roster.accountGeneration != railAccountGeneration) {
            return
        }
        val uid = railAccountId ?: return
        val explicitChoice = preferredMacAgentPrefs.getBoolean(
            AgentRailComputerPolicy.choiceMadeKey(uid), false
        )
        val preferred = observedRailComputerId?.let { AgentRailComputerPhase.Chosen(it) }
            ?: AgentRailComputerPolicy.resolve(
                savedRailComputerId,
                roster.computers.keys.toList(),
                roster.loaded,
                !explicitChoice && savedRailComputerId == null
            )
        // Once the roster is loaded, a resolved pick that differs from the saved one is saved. The
        // choice-made flag is set when there was a choice before or when a computer is now picked.
        if (roster.loaded && observedRailComputerId == null &&
            (preferred as? AgentRailComputerPhase.Chosen)?.id != savedRailComputerId
        ) {
            val hadChoice = savedRailComputerId != null || explicitChoice
            val nextId = (preferred as? AgentRailComputerPhase.Chosen)?.id
            savedRailComputerId = nextId
            preferredMacAgentPrefs.edit().apply {
                val saved = AgentRailComputerPolicy.storageKey(uid)
                if (nextId == null) remove(saved) else putString(saved, nextId)
                if (hadChoice || nextId != null) {
                    putBoolean(AgentRailComputerPolicy.choiceMadeKey(uid), true)
                }
            }.apply()
        }
        _railPhase.value = preferred
        // Sorted by name, then by id, so computers with equal names keep a stable order.
        _railComputers.value = roster.computers.entries.map { it.toPair() }
            .sortedWith(compareBy<Pair<String, String>> { it.second }.thenBy { it.first })
        val id = (preferred as? AgentRailComputerPhase.Chosen)?.id
        agentDisplay.scope(uid, id)
        _railComputerName.value = id?.let { roster.computers[it] ?: it }
        val target = id?.let { AgentRailPresenceTarget(uid, it, railAccountGeneration) }
        if (target != railUsageTarget) {
            railUsageTarget = target
            railUsageGeneration += 1; railUsageJob?.cancel(); railUsageJob = null
            refreshMacAgentUsage()
        }
        railPresence.select(target)
        rebuildRailTiles()
    }

    /** Rebuild the rail tiles of the chosen computer from the rail roster, the presence view and
     *  the cached usage. Grok's bound flag takes the pushed value when present, else its own
     *  presence, else the last remembered value for this account and computer. */

    internal fun rebuildRailTiles() {
        // Tiles are built only when a computer is chosen and the roster belongs to the current
        // rail account and generation. Otherwise both tile flows are emptied.
        val chosen = _railPhase.value as? AgentRailComputerPhase.Chosen
        val id = chosen?.id
        val account = railAccountId
        val roster = cloudApi.workDevices.railRoster.value
        val ownerReady = id != null
            && account != null
            && roster.accountId == account
            && roster.accountGeneration == railAccountGeneration
        if (!ownerReady) {
            _railTiles.value = emptyList()
            _macAgentRoster.value = emptyList()
            return
        }
        val view = railPresenceView.takeIf {
            it.target == AgentRailPresenceTarget(account, id, railAccountGeneration)
        }
        val rows = roster.catalog.filter { it.loginDeviceId == id }
        val now = System.currentTimeMillis()
        val availableAgents = PreferredMacAgentId.DISPLAY_ORDER
            .map { preferredId ->
            val engine = preferredId.raw
            // The presence and dispatch maps use a wire name that differs from the display id for
            // one engine.
            val wireEngine = if (engine == "cc") "claude" else engine
            val presence = view?.online?.get(wireEngine)
            // The flag is remembered per account and computer. Once seen true, it stays true
            // across restarts until an explicit false is pushed.
            val bound = if (engine == "grok") {
                val key = "quanemex.agentRail.grokEverBound.$account.$id"
                val explicit = view?.snapshot?.bound?.get(wireEngine)
                if (explicit != null) {
                    preferredMacAgentPrefs.edit().putBoolean(key, explicit).apply()
                } else if (presence == true) {
                    preferredMacAgentPrefs.edit().putBoolean(key, true).apply()
                }
                explicit ?: if (presence == true) true else preferredMacAgentPrefs.getBoolean(key, false)
            } else {
                // Other engines count as bound when the catalog has a row for this computer and
                // engine.
                rows.any { it.engine == engine }
            }
            val snapshot = railUsage[id to engine]
            AgentRailEngineFact(
                id = PreferredMacAgentId(engine),
                bound = bound,
                online = presence,
                usedPercent = snapshot?.usedPercent(now),
                dispatchReady = view?.dispatchAvailable?.get(wireEngine) == true,
            )
        }
        // Both flows get the same tiles. togglePreferredMacAgent and macAgentExtra read
        // _macAgentRoster.
        val tiles = AgentRailComputerPolicy.tiles(availableAgents)
        _railTiles.value = tiles
        _macAgentRoster.value = tiles
    }

    /** Writes the raw usage rows to the usage cache for [accountId]. */
    internal fun persistRailUsage(accountId: String) {
        preferredMacAgentPrefs.edit()
            .putString("quanemex.agentRail.usageCache", AgentRailUsageSnapshot.encodeCache(accountId, railUsageRaw))
            .apply()
    }

    /** Requests fresh usage for the current rail target while in the foreground in cloud mode,
     *  unless a request is already running. */
    fun refreshMacAgentUsage() {
        val target = railUsageTarget ?: return
        if (!railForeground || connectionMode.value != "cloud") return
        if (railUsageJob?.isActive == true) return
        // Ignored while a job runs. The captured generation lets the launcher tell when a target
        // change has made its results stale.
        val generation = railUsageGeneration
        railUsageJob = viewModelScope.launch {
            RefreshMacAgentUsageLauncher(target, this@ChatViewModel, generation).launchAll(this)
        }
    }

    /**
     * Returns fixed texts when no computer is chosen, no usage is cached, or the cached reading
     * gives no current percent. Otherwise it lists each usage window, then the observation time.
     */
    fun agentUsageDescription(id: PreferredMacAgentId): String {
        val deviceId = (_railPhase.value as? AgentRailComputerPhase.Chosen)?.id
        if (deviceId == null) {
            return if (com.belmevo.app.util.L10n.isZh()) "请先选择电脑" else "Choose a computer first"
        }
        val cached = railUsage[deviceId to id.raw] ?: return if (com.belmevo.app.util.L10n.isZh()) "暂未获取用量" else "Usage is not available yet"
        val now = System.currentTimeMillis()
        if (cached.usedPercent(now) == null) {
            return if (com.belmevo.app.util.L10n.isZh()) "等待新周期用量" else "Waiting for a new reading"
        }
        val formatter = java.text.DateFormat.getDateTimeInstance(
            java.text.DateFormat.SHORT, java.text.DateFormat.SHORT,
        )
        // Windows that have already reset, and windows excluded by id, are left out.
        val windows = cached.windows.filterNot {
            val reset = it.resetsAt
            (reset != null && reset <= now) ||
                it.id?.contains("spark", ignoreCase = true) == true
        }.joinToString("\n\n") { window ->
            val label = when (window.id) {
                "five_hour" -> if (com.belmevo.app.util.L10n.isZh()) "5 小时" else "5 hours"
                "seven_day", "weekly" -> if (com.belmevo.app.util.L10n.isZh()) "本周" else "Weekly"
                else -> window.id?.replace('_', ' ') ?: if (com.belmevo.app.util.L10n.isZh()) "额度" else "Quota"
            }
            // Used percent is truncated to an integer and clamped: 37.8% used reads as 63%
            // remaining, and 120% used reads as 0%.
            val remaining = (100 - window.usedPercent.toInt())
                .coerceIn(0, 100)
            val amount = if (com.belmevo.app.util.L10n.isZh()) {
                "$label：剩余 $remaining%"
            } else {
                "$label: $remaining% remaining"
            }
            val reset = window.resetsAt
            if (reset == null) amount else {
                val resetLabel = if (com.belmevo.app.util.L10n.isZh()) "重置：" else "Resets: "
                "$amount\n$resetLabel${formatter.format(java.util.Date(reset))}"
            }
        }
        val asOfLabel = if (com.belmevo.app.util.L10n.isZh()) "数据截至：" else "As of: "
        return "$windows\n\n$asOfLabel${formatter.format(java.util.Date(cached.observedAt))}"
    }

    /**
     * After toggling, any agent hidden by the display preferences is dropped, then the list is
     * saved per account.
     */
    fun togglePreferredMacAgent(id: PreferredMacAgentId) {
        _preferredMacAgentIds.value = PreferredMacAgentPolicy.toggled(
            id, _preferredMacAgentIds.value, _macAgentRoster.value,
        )
        cancelHiddenPreferences()
        persistPreferredMacAgents()
    }

    internal fun persistPreferredMacAgents() {
        railPreferences.save(railAccountId, _preferredMacAgentIds.value)
    }

    /**
     * Acts only when the display state belongs to this account and computer, by comparing its
     * scopeKey with the key built here.
     */
    internal fun cancelHiddenPreferences() {
        val accountId = railAccountId ?: return
        val deviceId = (_railPhase.value as? AgentRailComputerPhase.Chosen)?.id ?: return
        val display = agentDisplay.state.value
        if (display.scopeKey != "quanemex.agentDisplay.v1.$accountId.$deviceId") return
        val selected = _preferredMacAgentIds.value
        val remaining = selected.filterNot {
            display.preferences.hidden.contains(it.displayPreferenceId)
        }
        if (remaining != selected) {
            _preferredMacAgentIds.value = remaining
            persistPreferredMacAgents()
        }
    }

    /**
     * Cloud only. Hidden agents are removed first so they are never sent. The policy map becomes
     * JSON: preferred agents, a roster of id, available and an optional usedPercent, and an
     * optional computer target and name. The casts assume the policy map uses these shapes.
     */
    fun macAgentExtra(): JSONObject? {
        if (connectionMode.value != "cloud") return null
        cancelHiddenPreferences()
        val payload = PreferredMacAgentPolicy.wireMap(
            _preferredMacAgentIds.value,
            _macAgentRoster.value,
            computerId = (_railPhase.value as? AgentRailComputerPhase.Chosen)?.id,
            computerName = _railComputerName.value,
            computerPhase = _railPhase.value,
            additionalDeviceIds = _additionalRailComputerIds.value,
        ) ?: return null
        return JSONObject().apply {
            val preferredAgents = payload["preferredAgents"] as List<*>
            put("preferredAgents", JSONArray(preferredAgents))
            val rosterJson = JSONArray()
            @Suppress("UNCHECKED_CAST")
            val agentRoster = payload["agentRoster"] as List<Map<String, Any?>>
            agentRoster.forEach { entry ->
                rosterJson.put(JSONObject().apply {
                    put("id", entry["id"])
                    put("available", entry["available"] as Boolean)
                    entry["usedPercent"]?.let { put("usedPercent", it) }
                })
            }
            put("agentRoster", rosterJson)
            (payload["agentComputerTarget"] as? Map<*, *>)?.let { put("agentComputerTarget", JSONObject(it)) }
            payload["agentComputerName"]?.let { put("agentComputerName", it) }
        }
    }

    /**
     * Replaces a draft session with a freshly minted key, so the send goes out under a real
     * session key.
     */
    fun adoptDraftIfNeeded() {
        if (QuanemexChatSessionPolicy.isDraft(_activeSessionKey.value)) {
            switchToChatSession(QuanemexChatSessionPolicy.mintKey())
        }
    }

    /**
     * Order matters: the old catch-up is reset before the key changes, the draft is swapped for
     * the new scope, then catch-up for the new key starts. Draft keys never become the socket's
     * default key, are never saved as the last session and get no upstream sync.
     */
    fun switchToChatSession(key: String) {
        resetCloudCatchUp()
        _activeSessionKey.value = key
        synchronizeCloudDraft()
        requestCloudHistoryCatchUp()
        if (!QuanemexChatSessionPolicy.isDraft(key)) {
            wsManager.setDefaultSessionKey(key)
        }
        viewModelScope.launch {
            if (connectionMode.value == "cloud" && !QuanemexChatSessionPolicy.isDraft(key)) {
                preferencesManager.setFastclawLastSession(key)
            }
            if (!QuanemexChatSessionPolicy.isDraft(key)) requestUpstreamSync()
        }
    }

    /** Titles are dropped when the account or the mode changed while the rows were loading. */
    suspend fun conversationAttachmentTitles(): Map<String, String> {
        val mode = connectionMode.value
        val account = subscriptions.state.value.account
        val titles = QuanemexChatSessionPolicy.attachmentTitles(chatMessageDao.userRows(mode))
        return if (account == subscriptions.state.value.account && mode == connectionMode.value) {
            titles
        } else {
            emptyMap()
        }
    }

    fun refreshChatSessions() {
        viewModelScope.launch { refreshChatSessionsAndWait() }
    }

    suspend fun refreshChatSessionsAndWait(): Boolean = wsManager.refreshSessionsAndWait()

    /** Returns an error text when the cloud delete fails, null otherwise. */
    suspend fun deleteChatSession(key: String): String? {
        if (!QuanemexChatSessionPolicy.canDelete(key)) return null
        // The work runs in viewModelScope, so the delete completes even if the caller is
        // cancelled. Cancellation is rethrown. A failed cloud delete refreshes the session list
        // and returns the failure text.
        return viewModelScope.async {
            wsManager.deleteSession(key)
            val result = runCatching { cloudApi.deleteChatSession(key) }
            result.exceptionOrNull()?.let { if (it is CancellationException) throw it }
            val deleted = result.isSuccess
            if (QuanemexChatSessionPolicy.switchesToMainAfterDelete(deleted, key, _activeSessionKey.value)) {
                switchToChatSession("main")
            }
            if (!deleted) refreshChatSessions()
            result.exceptionOrNull()?.let { QuanemexChatSessionPolicy.deleteFailedText(it) }
        }.await()
    }

    /**
     * The user part is empty when signed out.
     */
    internal fun cloudComposerKey(): String =
        "${auth.currentUserId.orEmpty()}|${connectionMode.value}|${activeSessionKey.value}"

    /**
     * While a computer draft is live, _inputDraft belongs to it, so the cloud scope moves without
     * saving or loading text. Example: moving from u|cloud|a to u|cloud|b saves the text under a
     * and loads b's draft, or empty text.
     */
    internal fun synchronizeCloudDraft() {
        val desired = cloudComposerKey()
        if (desired == cloudDraftScope) return
        if (computerDraftScope == null) {
            cloudDraftScope?.let { cloudDrafts[it] = _inputDraft.value }
        }
        cloudDraftScope = desired
        if (computerDraftScope == null) {
            _inputDraft.value = cloudDrafts[desired] ?: ""
        }
    }

    /**
     * With a computer, tells whether the live draft is that computer's draft for the session; with
     * null, whether the current cloud scope owns it.
     */
    fun composerDraftMatches(computer: String?, session: String): Boolean =
        if (computer != null) {
            computerDraftScope == "${auth.currentUserId.orEmpty()}|$computer|$session"
        } else {
            computerDraftScope == null && cloudDraftScope == cloudComposerKey()
        }

    /**
     * Saves the live text to whichever scope held it, then loads the target scope. A null computer
     * returns to the cloud draft.
     */
    fun observeComputerDraft(computer: String?, session: String) {
        synchronizeCloudDraft()
        val desired = computer?.let {
            "${auth.currentUserId.orEmpty()}|$it|$session"
        }
        if (desired == computerDraftScope) return
        computerDraftScope?.let { computerDrafts[it] = _inputDraft.value }
            ?: cloudDraftScope?.let { cloudDrafts[it] = _inputDraft.value }
        computerDraftScope = desired
        _inputDraft.value = if (desired == null) {
            cloudDraftScope?.let { cloudDrafts[it] }.orEmpty()
        } else {
            computerDrafts[desired].orEmpty()
        }
    }

    fun setInputDraft(text: String) {
        synchronizeCloudDraft()
        _inputDraft.value = text
    }

    /** Appends [text] to the current draft after one space, trimming the draft's
     * trailing whitespace first; a blank draft is replaced by [text]. */
    fun appendInputDraft(text: String) {
        synchronizeCloudDraft()
        val current = _inputDraft.value
        // Example: draft "hello  " plus "world" gives "hello world"; a blank draft becomes
        // "world".
        _inputDraft.value = if (current.isNotBlank()) "${current.trimEnd()} $text" else text
    }

    /**
     * Returns false whenever nothing was queued. Otherwise it creates the user row with sendStatus
     * sending, launches its persistence and delivery, clears the composer and may start reply
     * waiting.
     */
    fun sendMessage(text: String): Boolean {
        val attachments = _pendingAttachments.value
        val trimmed = text.trim()
        // canSend judges the trimmed text and the attachment count. An excess count then shows a
        // notice that clears itself after 5 s and refuses the send.
        if (!QuanemexSendPolicy.canSend(trimmed, attachments.size)) return false
        // Too many attachments: show a notice that clears itself after five
        // seconds unless it was replaced meanwhile.
        QuanemexSendPolicy.excessAttachments(attachments.size)?.let { tooMany ->
            val message = QuanemexSendPolicy.tooManyAttachmentsText(tooMany)
            _composerError.value = message
            viewModelScope.launch {
                delay(5_000)
                if (_composerError.value == message) _composerError.value = null
            }
            return false
        }

        // Refuse attachments picked under another account. Exact account
        // ownership decides.
        val currentAccount = subscriptions.state.value.account
        // Signed-out callers cannot send, and every staged attachment must belong to exactly this
        // account.
        val owner = currentAccount.userId ?: return false
        attachments.forEach { attachment ->
            if (attachment.owner != currentAccount) return false
        }

        // Computed before the bind check. It also drops hidden agent choices from the saved
        // preferences.
        val extra = macAgentExtra()
        // No usable target: ask the screen to show the bind prompt.
        if (!connectionGate.hasAnyUsableTarget()) {
            _showBindPrompt.tryEmit(Unit)
            return false
        }

        val finalText: String
        val quoted = _quotedText.value
        if (quoted != null) {
            // Example: quote "a\nb" with text "hi" gives "> a\n> b\n\nhi"; with empty text only
            // the quoted lines are sent.
            val quotedLines = quoted.split("\n").joinToString("\n") { line -> "> $line" }
            finalText = if (trimmed.isNotEmpty()) "$quotedLines\n\n$trimmed" else quotedLines
        } else {
            finalText = trimmed
        }

        val messageId = UUID.randomUUID().toString()
        val freezeMode = connectionMode.value
        // In cloud mode, adopt a pending draft session before reading the active session; the
        // relays send a draft under the key it resolves to, so each new session keeps its own.
        if (connectionMode.value == "cloud") adoptDraftIfNeeded()
        else QuanemexChatSessionPolicy.resolveSendKey(_activeSessionKey.value).let { if (it != _activeSessionKey.value) switchToChatSession(it) }
        // Read after any session switch above, so the row is stored under the key the send
        // actually uses.
        val freezeSession = _activeSessionKey.value

        // Jumps the window to the latest rows so the new bubble is visible.
        reanchorPaperToLatest(true)

        // When the send cannot be routed now, the message waits in [waitingSendIds].
        val sendCanRoute = sendReady(freezeMode)
        // Each attachment gets an outbox path claimed before the send coroutine runs, so
        // sweepOutbox will not delete it. An upload started at pick time moves to
        // outboxPickUploads under that path.
        val outboxClaims = attachments.map { it to outbox.pathFor(owner, it.id) }
        outboxClaims.forEach { (attachment, path) ->
            outboxWrites += path
            pickUploads.remove(attachment.id)?.let { outboxPickUploads[path] = it }
        }

        val wire = AgentRailSendContext.wireForNewSend(freezeMode, extra)
        val userMsg = ChatMessage(
            messageId = messageId,
            role = "user",
            content = finalText,
            sessionKey = freezeSession,
            connectionMode = freezeMode,
            sendStatus = "sending",
            sendContextJson = AgentRailSendContext.capture(
                currentAccount.userId,
                freezeSession,
                freezeMode,
                wire,
            ),
            timestamp = System.currentTimeMillis(),
            neverLeftPhone = true,
        )

        _streamingThinking.value = ""
        _thinkingActive.value = false
        if (_turnNotices.value.containsKey(freezeSession)) _turnNotices.value -= freezeSession
        if (freezeSession in _unconfirmedQueued.value) _unconfirmedQueued.value -= freezeSession

        // Capture before the row enters the flow that drives local busy.
        val alreadyBusy = wsManager.isAIBusy(freezeSession)

        if (!sendCanRoute) waitingSendIds.add(messageId)

        // Persisting and delivering the row happen in this coroutine. The composer is cleared
        // right after launching it, without waiting.
        viewModelScope.launch {
            ChatViewModelSendMessage4(
                userMsg,
                this@ChatViewModel,
                owner,
                currentAccount,
                wire ?: JSONObject(),
                outboxClaims,
            )()
        }

        _quotedText.value = null
        _pendingAttachments.value = emptyList()

        // Do not restart the foreground deadline beside an older live turn.
        if (alreadyBusy) return true

        if (QuanemexSendPolicy.transmitGate(
                freezeMode,
                sendCanRoute,
                wsManager.pluginConnected.value,
            ) == QuanemexTransmitGate.TRANSMIT
        ) {
            // Reply waiting starts only when the gate says the message transmits now.
            // startReplyTimeout ends it after at most 120 s.
            _isWaitingForReply.value = true
            startReplyTimeout()
        }
        return true
    }

    /**
     * Opens only when the push targets the signed-in account and the account did not change while
     * the mode was saved. A mode change forces a reconnect.
     */
    suspend fun openPushSession(mode: String, sessionId: String, accountId: String): Boolean {
        val requestedAccount = subscriptions.state.value.account
        if (requestedAccount.userId != accountId) return false
        val modeChanged = connectionMode.value != mode
        preferencesManager.setConnectionMode(mode)
        if (subscriptions.state.value.account != requestedAccount) return false
        _currentAgentId.value = "main"
        switchToChatSession(sessionId)
        if (modeChanged) wsManager.reconnectNow()
        return true
    }

    fun selectMode(mode: String) {
        _currentAgentId.value = "main"
        viewModelScope.launch { selectConnectionMode(mode, this@ChatViewModel) }
    }

    /**
     * Manual pull-to-refresh: marks LOADING and asks the upstream and the cloud for history.
     * Nothing is wiped here; a local timeout guard clears the spinner/badge if no
     * invalidation arrives in time, and retries the cloud catch-up if none is running
     * for the current history scope.
     */
    fun refreshHistory() {
        if (_refreshState.value == RefreshState.LOADING) return
        // When not connected, the refresh fails at once and the badge shows for 3 s. A reconnect
        // and a catch-up are still requested.
        if (connectionState.value != ConnectionState.CONNECTED) {
            _refreshState.value = RefreshState.FAILURE
            scheduleRefreshBadgeDismiss()
            wsManager.reconnectNow()
            requestCloudHistoryCatchUp()
            return
        }
        _refreshState.value = RefreshState.LOADING
        manualRefreshAwaitingInvalidation = true
        requestUpstreamSync(force = true)
        requestCloudHistoryCatchUp()
        refreshTimeoutJob?.cancel()
        refreshTimeoutJob = viewModelScope.launch {
            delay(15_000)
            if (_refreshState.value == RefreshState.LOADING) {
                _refreshState.value = RefreshState.FAILURE
                scheduleRefreshBadgeDismiss()
            }
            if (manualRefreshAwaitingInvalidation) {
                manualRefreshAwaitingInvalidation = false
                // Retries only when no catch-up is running and the hold for the current scope is
                // still in place.
                if (
                    cloudCatchUpJob?.isActive != true &&
                    cloudCatchUpScope == historyScope
                ) {
                    requestCloudHistoryCatchUp()
                }
            }
        }
    }

    /**
     * Each call restarts the 3 s timer. At the end the state becomes IDLE whatever it is then.
     */
    internal fun scheduleRefreshBadgeDismiss() {
        refreshBadgeDismissJob?.cancel()
        refreshBadgeDismissJob = viewModelScope.launch {
            delay(3_000)
            _refreshState.value = RefreshState.IDLE
        }
    }

    /**
     * Each call restarts the 120 s deadline. Only this timer or clearReplyWaiting ends the waiting
     * state.
     */
    internal fun startReplyTimeout() {
        replyTimeoutJob?.cancel()
        replyTimeoutJob = viewModelScope.launch {
            delay(120_000)
            _isWaitingForReply.value = false
        }
    }

    /**
     * restoreLast gets no known sessions here. Its result becomes both the active key and the
     * socket's default key.
     */
    internal fun restoreActiveSession(last: String?) {
        val nextSession = QuanemexChatSessionPolicy.restoreLast(last, emptyList())
        _activeSessionKey.value = nextSession
        wsManager.setDefaultSessionKey(nextSession)
    }

    /**
     * Clears the in-memory chat state of the outgoing account, cancels send uploads and returns to
     * the default session. Stored rows are not touched here.
     */
    internal fun resetAccountChatState() {
        resetCloudCatchUp()
        clearReplyWaiting()
        _streamingText.value = ""
        _streamingThinking.value = ""
        _turnNotices.value = emptyMap()
        _unconfirmedQueued.value = emptySet()
        _activeToolCalls.value = emptyList()
        _currentAgentId.value = "main"
        waitingSendIds.clear()
        uploadingSends.values.forEach { it.cancel() }
        uploadingSends.clear()
        outboxPickUploads.clear()
        restoreActiveSession(null)
    }

    internal fun clearReplyWaiting() {
        _isWaitingForReply.value = false
        replyTimeoutJob?.cancel()
        replyTimeoutJob = null
    }

    /**
     * Transmits at once when the attachments are ready. Otherwise it starts at most one upload job
     * per message id; the job is lazy so it is in uploadingSends before it begins running.
     */
    internal suspend fun startDelivery(row: ChatMessage, envelope: JSONObject) {
        val attachments = MessageAttachment.decodeList(row.attachmentsJson)
        if (QuanemexSendPolicy.attachmentsReady(attachments)) {
            transmit(row, envelope)
            return
        }
        if (uploadingSends[row.messageId] != null) return
        val account = subscriptions.state.value.account
        val userId = account.userId ?: return
        val connectionMode = row.connectionMode
        val uploadJob = viewModelScope.launch(start = CoroutineStart.LAZY) {
            startDeliveryJob(this@ChatViewModel, attachments, account, row, connectionMode, envelope, userId)
        }
        uploadingSends[row.messageId] = uploadJob
        uploadJob.start()
    }

    /**
     * A cancelled upload yields null. When the caller itself is being cancelled, ensureActive
     * rethrows, so only the upload's own cancellation is absorbed.
     */
    internal suspend fun awaitPickUpload(upload: Deferred<String?>): String? =
        try {
            upload.await()
        } catch (cause: CancellationException) {
            currentCoroutineContext().ensureActive()
            null
        }

    /**
     * Only rows for the selected mode go out. The gate may park the row as waiting, fail it as
     * computer offline, or let it transmit.
     */
    internal suspend fun transmit(row: ChatMessage, envelope: JSONObject) {
        if (row.connectionMode != connectionMode.value) {
            return
        }
        when (
            QuanemexSendPolicy.transmitGate(
                row.connectionMode,
                sendReady(row.connectionMode),
                wsManager.pluginConnected.value,
            )
        ) {
            QuanemexTransmitGate.WAIT_FOR_CONNECTION -> {
                waitingSendIds.add(row.messageId)
                return
            }
            QuanemexTransmitGate.FAIL_COMPUTER_OFFLINE -> {
                waitingSendIds.remove(row.messageId)
                chatMessageDao.failUnsent(row.messageId, QuanemexSendFailure.COMPUTER_OFFLINE.code)
                return
            }
            QuanemexTransmitGate.TRANSMIT -> Unit
        }
        // markLeftPhone returning 0 means the row was already moved on, so it is not sent twice.
        // Rows being deleted are skipped as well.
        val transitioned = chatMessageDao.markLeftPhone(row.messageId)
        if (transitioned == 0 || deletingSends.contains(row.messageId)) return
        val wasWaiting = waitingSendIds.remove(row.messageId)
        dispatchSend(
            body = row.content,
            refs = attachmentRefs(row),
            sessionKey = row.sessionKey,
            msgId = row.messageId,
            envelope,
        )
        // A send that was held back waiting for the connection gets its attempt time recorded now.
        if (wasWaiting) chatMessageDao.setSendAttemptAt(row.messageId, System.currentTimeMillis())
    }


    /** Queues the send while the agent is busy, otherwise sends it right away. */
    internal fun dispatchSend(
        body: String,
        refs: List<MediaAttachmentRef>,
        sessionKey: String,
        msgId: String,
        obj: JSONObject?,
    ) {
        waitingSendIds.remove(msgId)
        // Four cases: busy text is queued, busy media is queued as media, idle text is sent, and
        // idle media is sent. Media with empty text goes out with a null body.
        when {
            wsManager.isAIBusy(sessionKey) && refs.isEmpty() -> {
                wsManager.enqueueMessage(body, sessionKey, msgId, obj)
            }

            wsManager.isAIBusy(sessionKey) -> {
                wsManager.enqueueMediaMessage(
                    body.takeIf { it.isNotEmpty() }, refs, sessionKey, msgId, obj
                )
            }

            refs.isEmpty() -> {
                wsManager.sendText(body, sessionKey, msgId, obj)
            }

            else -> {
                wsManager.sendMediaMessage(
                    body.takeIf { it.isNotEmpty() }, refs, sessionKey, msgId, obj
                )
            }
        }
    }

    internal fun attachmentRefs(message: ChatMessage): List<MediaAttachmentRef> =
        MessageAttachment.decodeList(message.attachmentsJson).map { attachment ->
            MediaAttachmentRef(
                attachment.url,
                attachment.mediaType,
                attachment.filename,
                attachment.width,
                attachment.height,
            )
        }

    /** Resume only on the user's current transport, and only once it is connected. */
    internal fun sendReady(mode: String): Boolean =
        wsManager.confirmedConnectionMode.value == mode &&
            wsManager.connectionState.value == ConnectionState.CONNECTED

    /**
     * Resend every persisted `sending` outgoing row once the selected live transport is connected.
     * Cloud rows require an AgentRail send context that still restores for the current user and
     * session. Runs never overlap; a call made during a run causes one more pass afterwards.
     */
    internal suspend fun recoverWaitingSends() {
        if (recoveringSends) {
            recoverSendsAgain = true
            return
        }
        recoveringSends = true
        try {
            do {
                recoverSendsAgain = false
                recoverWaitingSendsOnce()
            } while (recoverSendsAgain)
        } finally {
            recoveringSends = false
        }
    }

    /**
     * The whole pass stops when the account, the mode or the connection changes mid-loop. A row
     * that vanished is skipped, and the policy may skip it, fail it or let it resend.
     */
    internal suspend fun recoverWaitingSendsOnce() {
        val account = (subscriptions.state.value as AccountSubscriptionState).account
        val userId = account.userId ?: return
        val mode = connectionMode.value
        if (mode !in setOf("cloud", "myopenclaw", "myhermes")) return
        // Only the three paging modes are recovered; other modes return above.
        chatMessageDao.getUserRowsWithStatus(mode, "sending").forEach { row ->
            val current = (subscriptions.state.value as AccountSubscriptionState).account
            if (current != account || connectionMode.value != mode || !sendReady(mode)) return

            val durable = chatMessageDao.getMessage(mode, row.sessionKey, row.messageId) ?: return@forEach
            val recovery = QuanemexSendPolicy.recovery(
                durable,
                mode,
                System.currentTimeMillis(),
                wsManager.isTrackingSend(durable.messageId) || uploadingSends.containsKey(durable.messageId),
                waitingSendIds.contains(durable.messageId),
                wsManager.pluginConnected.value,
            )
            if (recovery == QuanemexSendRecovery.Skip) return@forEach
            if (recovery is QuanemexSendRecovery.Fail) {
                waitingSendIds.remove(durable.messageId)
                chatMessageDao.failUnsent(durable.messageId, recovery.reason.code)
                return@forEach
            }
            val sendContext = if (mode == "cloud") {
                AgentRailSendContext.restore(durable.sendContextJson, userId, durable.sessionKey, mode)
            } else null
            if (mode == "cloud" && sendContext == null) {
                waitingSendIds.remove(durable.messageId)
                chatMessageDao.failUnsent(durable.messageId, QuanemexSendFailure.TARGET_CHANGED.code)
                return@forEach
            }
            startDelivery(durable, sendContext ?: JSONObject())
        }
    }

    // Removes outbox files that no stored message references, skipping files still being written.
    internal suspend fun sweepOutbox() {
        val owner = subscriptions.state.value.account
        val ownerUserId = owner.userId ?: return
        val referencedPaths = chatMessageDao.attachmentsWithLocalFiles()
            .flatMap { MessageAttachment.decodeList(it).mapNotNull { attachment -> attachment.localPath } }
            .toSet()
        // The signed-in account may have changed while the query ran.
        if (subscriptions.state.value.account != owner) return
        withContext(Dispatchers.IO) { outbox.sweep(ownerUserId, referencedPaths) { it in outboxWrites } }
    }

    /**
     * Puts the failed row's text back through composerAfterRestore. It then rebuilds attachments
     * from their outbox files, restarts their uploads and deletes those files.
     */
    internal suspend fun restoreComposerDraft(row: ChatMessage, owner: SubscriptionAccount) {
        val content = QuanemexCloudPromptPolicy.storedUserContent(
            row.role,
            row.content,
            !row.attachmentsJson.isNullOrEmpty()
        )
        setInputDraft(QuanemexSendPolicy.composerAfterRestore(content, inputDraft.value))
        val ownerUserId = owner.userId ?: return
        val restorable = MessageAttachment.decodeList(row.attachmentsJson).filter { it.localPath != null }
        if (restorable.isEmpty()) return
        val restored = withContext(Dispatchers.IO) { ComposerDraftRestore(restorable, this@ChatViewModel, ownerUserId, owner).restore() }
        // When the account changed while the files loaded, nothing is added and the outbox files
        // stay.
        if (owner != subscriptions.state.value.account) return
        _pendingAttachments.value = _pendingAttachments.value + restored
        restored.forEach { uploadPendingAttachment(it.id) }
        withContext(Dispatchers.IO) { outbox.delete(ownerUserId, restorable.mapNotNull { it.localPath }) }
    }

    /**
     * Removes the queued socket message first. The rest runs in the overload with the account and
     * mode captured now.
     */
    fun cancelQueuedSend(msgId: String) {
        val queued = wsManager.messageQueueFlow.value.firstOrNull { it.msgId == msgId } ?: return
        val removed = wsManager.removeQueuedMessage(queued.id) ?: return
        val account = subscriptions.state.value.account
        val mode = connectionMode.value
        viewModelScope.launch { cancelQueuedSend(account, mode, msgId, removed) }
    }

    fun retrySend(message: ChatMessage) {
        val account = subscriptions.state.value.account
        val userId = account.userId ?: return
        val mode = connectionMode.value
        // Rows from another mode are not retried.
        if (message.connectionMode != mode) return
        val restoredSendContext = if (mode == "cloud") {
            // Cloud retries need the original send context. Without it the row is marked failed
            // and an error shows for 5 seconds.
            AgentRailSendContext.restore(message.sendContextJson, userId, message.sessionKey, mode)
                ?: run {
                    val error = if (L10n.isZh()) "无法确认原消息的电脑选择，请删除后重新发送。" else "The original computer choice is unavailable. Delete this message and send it again."
                    _composerError.value = error
                    viewModelScope.launch { delay(5000); if (_composerError.value == error) _composerError.value = null }
                    viewModelScope.launch { markRetryTargetChanged(account, this@ChatViewModel, message) }
                    return
                }
        } else {
            null
        }
        viewModelScope.launch {
            retrySendDelivery(account, this@ChatViewModel, mode, message, restoredSendContext ?: JSONObject())
        }
    }
    /** Delete a failed message when the send policy allows it, then restore its draft for the same account. */
    fun deleteFailedMessage(messageId: String) {
        val account = subscriptions.state.value.account
        val mode = connectionMode.value
        viewModelScope.launch {
            // Falls back to the row in the loaded window when the store no longer has it.
            val row = chatMessageDao.getMessageById(mode, messageId)
                ?: messages.value.firstOrNull { it.messageId == messageId }
            val observed = waitingSendIds.contains(messageId)
            if (row != null && !QuanemexSendPolicy.allowsDelete(row.sendStatus, observed || row.neverLeftPhone)) {
                return@launch
            }
            // While the id is in deletingSends, transmit will not send the row, even if a delivery
            // completes during the delete.
            deletingSends += messageId
            try {
                uploadingSends.remove(messageId)?.cancel()
                waitingSendIds.remove(messageId)
                // A row still in `sending` that is not observed is removed only while it
                // never left the phone; any other row is deleted outright.
                if (row?.sendStatus != "sending" ||
                    observed
                ) {
                    chatMessageDao.deleteById(messageId)
                } else if (chatMessageDao.deleteNeverLeft(messageId) == 0) {
                    // Nothing was deleted, so the send is still in progress: leave it and
                    // its draft alone.
                    return@launch
                }
            } finally {
                deletingSends -= messageId
            }

            // Restore the draft of this failed bubble only if the account is unchanged.
            if (account != subscriptions.state.value.account) return@launch
            val failed = row ?: return@launch
            restoreComposerDraft(failed, account)
        }
    }

    /**
     * Login; after a successful sign-in, resets state if the account changed and
     * connects the WebSocket with the new token.
     */
    fun login(email: String, password: String, onResult: (Result<String>) -> Unit) {
        viewModelScope.launch {
            val previousUserId = auth.getCurrentUserId()
            val result = auth.signInWithEmail(email, password)
            if (result.isSuccess) {
                // consumePendingE2EEnroll is read only after a successful sign-in, so a marker
                // left at sign-up is used up by the first successful sign-in.
                val isNewSignup = auth.consumePendingE2EEnroll()
                afterSignIn(previousUserId, result.getOrThrow(), isNewSignup)
            }
            onResult(result)
        }
    }

    /**
     * Full cleanup plus new-account activation after a successful sign-in.
     * Only a change of account disconnects WS and clears account state;
     * the same account signing in again keeps its WS connection.
     */
    internal suspend fun afterSignIn(previousUserId: String?, token: String, isNewSignup: Boolean) {
        // A first sign-in, with previousUserId null, never triggers the account reset.
        if (previousUserId != null && previousUserId != auth.getCurrentUserId()) {
            wsManager.disconnect()
            wsManager.clearMessageQueue()
            wsManager.clearActivatedModesCache()
            clearReplyWaiting()
            accountIsolation.vacate(false)
        }
        resolveE2EForCurrentUser(isNewSignup)
        wsManager.connect(token)
    }

    /**
     * Sign up with email. If email confirmation is still pending, E2E enrollment is
     * only marked for later; otherwise the new account is activated right away.
     */
    fun signUp(email: String, password: String, onResult: (Result<String>) -> Unit) {
        viewModelScope.launch {
            val previousUserId = auth.getCurrentUserId()
            val result = auth.signUpWithEmail(email, password)
            if (result.isSuccess) {
                // A result of check_email means no session exists yet, so nothing is connected.
                val confirmPending = result.getOrNull() == "check_email"
                if (confirmPending) {
                    // Still awaiting the email link: leave a marker so enrollment
                    // happens at the first activation.
                    auth.markPendingE2EEnroll()
                } else {
                    // Token already returned: enroll before connect.
                    afterSignIn(previousUserId, result.getOrThrow(), isNewSignup = true)
                }
            }
            onResult(result)
        }
    }

    /** After sign-in or session restore, create or reactivate the account-local E2E state. */
    internal suspend fun resolveE2EForCurrentUser(isNewSignup: Boolean) {
        e2eCoordinator.activate(isNewSignup)
    }

    fun sendEmailOtp(email: String, signup: Boolean = false, onResult: (Result<Unit>) -> Unit) {
        viewModelScope.launch {
            onResult(auth.sendEmailOtp(email, signup))
        }
    }

    /** Verify an emailed one-time code and, on success, run the shared sign-in
     *  chain via [afterSignIn]. The new-signup flag comes from
     *  [SupabaseAuth.consumePendingE2EEnroll]. */
    fun verifyEmailOtp(email: String, code: String, onResult: (Result<String>) -> Unit) {
        viewModelScope.launch {
            val snapshotUserId = auth.currentUserId
            val result = auth.verifyEmailOtp(email, code)
            if (result.isSuccess) {
                val token = result.getOrThrow()
                val isNewSignup = auth.consumePendingE2EEnroll()
                afterSignIn(snapshotUserId, token, isNewSignup = isNewSignup)
            }
            onResult(result)
        }
    }

    /**
     * Complete an OAuth callback deep link and hand the fresh session to
     * [afterSignIn] — the same handshake [verifyEmailOtp] performs for the email
     * path. A failed exchange is not reported to any caller.
     */
    fun completeOAuth(uri: android.net.Uri) {
        viewModelScope.launch {
            val snapshotUserId = auth.currentUserId
            val result = auth.signInWithOAuthCallback(uri)
            if (result.isSuccess) {
                val token = result.getOrThrow()
                val isNewSignup = auth.consumePendingE2EEnroll()
                afterSignIn(snapshotUserId, token, isNewSignup = isNewSignup)
            }
        }
    }

    /** Complete the in-flight MFA sign-in: verify the code and, on success, run the
     *  post-sign-in step in the background. The verify result is returned as is.
     *
     *  When the pending candidate is [MfaSignInCandidate.installed], the post-sign-in
     *  step only opens the WebSocket; otherwise it runs the full [afterSignIn] chain. */
    suspend fun completeMfaSignIn(code: String): Result<Unit> {
        // installed and the previous user are read before verifying, since completing the sign-in
        // may change both.
        val installed = auth.mfaSignIn.value?.installed == true
        val snapshotUserId = auth.currentUserId
        val result = auth.completeMfaSignIn(code)
        if (result.isSuccess) {
            viewModelScope.launch { afterMfaSignIn(installed, snapshotUserId) }
        }
        return result
    }

    /** Adopt a sign-in performed by the recovery flow so the post-sign-in step
     *  still runs and the WebSocket opens. */
    fun adoptRecoverySignIn(candidate: MfaSignInCandidate) {
        val snapshotUserId = auth.currentUserId
        if (auth.adoptMfaSignInAfterRecovery(candidate)) {
            viewModelScope.launch { afterMfaSignIn(candidate.installed, snapshotUserId) }
        }
    }

    internal suspend fun afterMfaSignIn(wasInstalled: Boolean, previousUserId: String?) {
        // Without a token there is nothing to connect, so nothing runs.
        val token = auth.accessToken ?: return
        if (wasInstalled) {
            wsManager.connect(token)
        } else {
            afterSignIn(
                previousUserId = previousUserId,
                token = token,
                isNewSignup = auth.consumePendingE2EEnroll(),
            )
        }
    }

    /**
     * Sign out of this device. Resets the cloud catch-up, the WebSocket state and
     * the in-memory reply / tool-call / agent state, then vacates this account's
     * isolated local data and calls [SupabaseAuth.signOutThisDevice].
     */
    fun logout() {
        // Atomic double-tap guard — see [signingOut].
        if (!signingOut.compareAndSet(false, true)) return
        // Local state is torn down synchronously before the suspending calls, so the old account's
        // live state is gone at once.
        resetCloudCatchUp()
        // Drop the unified socket and clear its per-account queue and cache.
        wsManager.resetForSignOut()
        wsManager.clearMessageQueue()
        wsManager.clearActivatedModesCache()
        // Drop any reply-waiting state from the outgoing account.
        clearReplyWaiting()
        _activeToolCalls.value = emptyList()
        _currentAgentId.value = "main"

        viewModelScope.launch {
            // Vacate the isolation envelope first, then sign out.
            try {
                accountIsolation.vacate()
                auth.signOutThisDevice()
                // A revoked device's leave call kicks again; the signed-out device starts unkicked.
                wsManager.resetForSignOut()
            } finally {
                // Release the guard whether sign-out completed, was cancelled or threw,
                // so [logout] never stays blocked.
                signingOut.set(false)
            }
        }
    }

    /**
     * Submit a support appeal via [QuanemexCloudAPI.submitAppeal]. On success the
     * first value of the returned pair is passed on; any exception is passed on as
     * a failure.
     */
    fun submitAppeal(onResult: (Result<String>) -> Unit) {
        viewModelScope.launch {
            val result = try {
                val (message) = cloudApi.submitAppeal()
                Result.success(message)
            } catch (e: Exception) {
                Result.failure(e)
            }
            onResult(result)
        }
    }

    /** Clean up on ViewModel destruction: detach the rail lifecycle observer, clear
     *  the rail selection and close the unified WS manager. */
    override fun onCleared() {
        // The observer is removed and the rail selection cleared before the socket manager is
        // destroyed.
        ProcessLifecycleOwner.get().lifecycle.removeObserver(railLifecycle)
        railPresence.select(null)
        super.onCleared()
        wsManager.destroy()
    }

    data class PickerOption(val id: String, val label: String)

    /**
     * Three independent RPCs run in parallel: agents, models and the current session's model. The
     * agent list falls back to a single main entry, and the current agent moves only when it
     * disappeared from the list.
     */
    fun fetchModelsAndAgents() {
        if (wsManager.connectionState.value != com.belmevo.app.websocket.ConnectionState.CONNECTED) return

        // 拉取 Agent 列表；失败时回落到默认 agent main
        viewModelScope.launch {
            wsManager.gatewayRpc("agents.list").fold(
                onSuccess = { payload ->
                    val arr = payload.optJSONArray("agents")
                    if (arr != null) {
                        val list = (0 until arr.length()).mapNotNull { i ->
                            val o = arr.optJSONObject(i) ?: return@mapNotNull null
                            val id = o.optString("id", "")
                            if (id.isEmpty()) return@mapNotNull null
                            // Example: identity name "Ava" wins; without it the top-level name is
                            // used, then the id.
                            val name = o.optJSONObject("identity")?.optString("name", "")?.takeIf { it.isNotEmpty() }
                                ?: o.optString("name", "").takeIf { it.isNotEmpty() } ?: id
                            PickerOption(id, name)
                        }
                        _availableAgents.value = list.ifEmpty { listOf(PickerOption("main", "Main")) }
                        // isNull is checked first because optString returns the text null for a
                        // JSON null.
                        val defaultId = if (payload.isNull("defaultId")) null else payload.optString("defaultId", null)
                        // 如果当前选中的 Agent 已不在列表里，fallback 到 default
                        if (_availableAgents.value.none { it.id == _currentAgentId.value }) {
                            _currentAgentId.value = defaultId
                                ?: _availableAgents.value.firstOrNull()?.id
                                ?: "main"
                        }
                    } else {
                        _availableAgents.value = listOf(PickerOption("main", "Main"))
                        _currentAgentId.value = "main"
                    }
                },
                onFailure = {
                    _availableAgents.value = listOf(PickerOption("main", "Main"))
                    if (_currentAgentId.value != "main") _currentAgentId.value = "main"
                }
            )
        }

        // 拉取 Model 列表；失败时清空列表和当前 model
        viewModelScope.launch {
            wsManager.gatewayRpc("models.list").fold(
                onSuccess = { payload ->
                    val arr = payload.optJSONArray("models")
                    if (arr != null) {
                        val models = (0 until arr.length()).mapNotNull { i ->
                            val o = arr.optJSONObject(i) ?: return@mapNotNull null
                            val id = o.optString("id", "")
                            if (id.isEmpty()) return@mapNotNull null
                            PickerOption(id, o.optString("name", "").ifEmpty { id })
                        }
                        _availableModels.value = models
                    } else {
                        _availableModels.value = emptyList()
                    }
                },
                onFailure = {
                    _availableModels.value = emptyList()
                    _currentModelId.value = null
                }
            )
        }

        // 主动从 Gateway 拉当前会话的 model
        viewModelScope.launch {
            wsManager.gatewayRpc("sessions.list").onSuccess { payload ->
                val sessionKey = agentSessionKey
                val arr = payload.optJSONArray("sessions")
                // 优先用 session entry 的 model。缺失时再看 defaults.model
                val sessionModel = if (arr != null) {
                    var found: String? = null
                    for (i in 0 until arr.length()) {
                        val o = arr.optJSONObject(i) ?: continue
                        if (o.optString("key", "") == sessionKey) {
                            val m = o.optString("model", "")
                            if (m.isNotEmpty()) found = m
                            break
                        }
                    }
                    found
                } else null
                val fallbackDefault = if (sessionModel == null) {
                    payload.optJSONObject("defaults")?.optString("model", "")?.takeIf { it.isNotEmpty() }
                } else null
                // When neither the session entry nor the defaults name a model, the current model
                // is left unchanged.
                val picked = sessionModel ?: fallbackDefault
                if (picked != null) _currentModelId.value = picked
            }
        }
    }

    fun switchModel(modelId: String) {
        _currentModelId.value = modelId
        // 本地立刻更新——即使后续 Gateway patch 失败，UI 也不会"闪回"到旧值。
        viewModelScope.launch {
            wsManager.gatewayRpc("sessions.patch", JSONObject().apply {
                put("key", agentSessionKey)
                put("model", modelId)
            })
        }
    }

    /**
     * Selecting the current agent does nothing. Otherwise the streaming, tool and reply-waiting
     * state of the old agent is cleared, and history and model are fetched for the new key.
     */
    fun switchAgent(agentId: String) {
        if (agentId == _currentAgentId.value) return
        _currentAgentId.value = agentId

        // In cloud mode the active session stays as it is; only history and model requests use the
        // agent key.
        val newKey = sessionKeyForAgent(agentId)
        // 仅非云端模式下立刻更新活跃会话 key
        if (connectionMode.value != "cloud") _activeSessionKey.value = newKey

        // 1. 清空当前的流式状态
        _streamingText.value = ""
        _streamingThinking.value = ""
        _thinkingActive.value = false

        // 2. 清空上一个 agent 的工具调用临时状态和等待提示
        _activeToolCalls.value = emptyList()
        clearReplyWaiting()

        // 3. 已连接时拉取新会话的历史
        if (wsManager.connectionState.value == ConnectionState.CONNECTED) {
            wsManager.sendGetHistory(newKey)
        }

        // 4. 从 Gateway 读取新会话的当前 model；不命中时保留现状。
        viewModelScope.launch {
            wsManager.gatewayRpc("sessions.list").onSuccess { payload ->
                val arr = payload.optJSONArray("sessions") ?: return@onSuccess
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    if (o.optString("key", "") == newKey) {
                        val m = o.optString("model", "")
                        if (m.isNotEmpty()) _currentModelId.value = m
                        break
                    }
                }
            }
        }
    }

    internal val context = application

    /** Creates a new agent via `agents.create`, appends it to the picker, and switches into it. */
    fun createAgent(name: String, description: String, memory: String) {
        if (_creatingAgent.value) return
        _agentCreationError.value = null
        _creatingAgent.value = true
        // Example: "My Helper Bot!" becomes "my-helper-bot": lowercased, spaces turned into
        // dashes, other symbols removed, and cut to 20 characters.
        val slug = name.lowercase().replace(" ", "-")
            .filter { it.isLetterOrDigit() || it == '-' }
            .take(20)
        viewModelScope.launch {
            val params = JSONObject().apply {
                put("slug", slug)
                put("displayName", name)
                if (description.isNotEmpty()) put("personality", description)
                if (memory.isNotEmpty()) put("memory", memory)
            }
            wsManager.gatewayRpc("agents.create", params)
                .onSuccess { result ->
                    val agentJson = (result as JSONObject).optJSONObject("agent")
                    val agentId = agentJson?.optString("id", "")?.takeIf { it.isNotEmpty() }
                    if (agentJson != null && agentId != null) {
                        val nameJson = agentJson.optJSONObject("identity")?.optString("name", "")
                        val label = if (!nameJson.isNullOrEmpty()) nameJson else name
                        _availableAgents.value = _availableAgents.value + PickerOption(agentId, label)
                        _agentCreationError.value = null
                        switchAgent(agentId)
                        _agentCreated.emit(agentId)
                    } else {
                        _agentCreationError.value = L10n.agentCreateUnexpectedResponse
                    }
                }
                .onFailure { e ->
                    _agentCreationError.value = e.message ?: L10n.agentCreateFailed
                }
            _creatingAgent.value = false
        }
    }

    /** Deletes an agent via `agents.delete` and removes it from the picker. Switches to another agent if deleted agent was current. */
    fun deleteAgent(agentId: String) {
        // A failed delete leaves the picker unchanged. Deleting the current agent switches to the
        // first remaining one, or to main.
        viewModelScope.launch {
            val params = JSONObject().apply { put("agentId", agentId) }
            wsManager.gatewayRpc("agents.delete", params)
                .onSuccess {
                    _availableAgents.value = _availableAgents.value.filter { it.id != agentId }
                    if (_currentAgentId.value == agentId) {
                        val next = _availableAgents.value.firstOrNull()?.id ?: "main"
                        switchAgent(next)
                    }
                }
        }
    }

    /** Refreshes the subscription state. */
    fun refreshSubscription() {
        viewModelScope.launch { subscriptions.refresh() }
    }

    /**
     * Requests a checkout URL for the subscribe CTA and emits it to be opened.
     */
    fun subscribeTapped() {
        // Blocks a second tap while a checkout request runs, and does nothing when the
        // subscription state does not allow subscribing.
        if (_creatingCheckout.value) return
        if (!subscriptionState.value.canSubscribe) return
        _creatingCheckout.value = true
        viewModelScope.launch {
            try {
                subscriptions.checkoutUrl()?.let { _openBillingUrl.emit(it) }
            } catch (_: Exception) {
                // Failures are ignored; the checkout flag is reset below.
            }
            _creatingCheckout.value = false
        }
    }

    // MARK: - Date parsing helpers

    /**
     * Parse an ISO 8601 date string to epoch milliseconds.
     * Handles both with-millis and without-millis variants.
     * Falls back to the current time if both fail.
     */
    internal fun parseIso8601ToMillis(iso: String): Long {
        if (iso.isBlank()) return System.currentTimeMillis()

        // A 12–14 digit string is taken as epoch milliseconds.
        if (iso.length in 12..14 && iso.all { it.isDigit() }) {
            // Example: a 13-digit string is taken as epoch milliseconds. A 10-digit value falls
            // through to the formats and ends as the current time.
            iso.toLongOrNull()?.let { return it }
        }

        val formats = listOf(
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            "yyyy-MM-dd'T'HH:mm:ss'Z'"
        )
        for (fmt in formats) {
            try {
                // The quoted Z in both patterns is a literal, not a zone, so the formatter is set
                // to UTC explicitly.
                val sdf = SimpleDateFormat(fmt, Locale.US)
                sdf.timeZone = TimeZone.getTimeZone("UTC")
                // When parse returns null, continue moves on to the next format.
                return sdf.parse(iso)?.time ?: continue
            } catch (_: Exception) {}
        }
        Log.w(TAG, "Could not parse date: $iso — using current time")
        return System.currentTimeMillis()
    }

    // MARK: - Internal types

    internal data class CloudHistoryOverlay(
        val text: String,
        val thinking: String,
        val thinkingActive: Boolean,
        val tools: List<ToolCallInfo>
    )
}

/** True when no validated network is active, so a retry cannot wait for the socket to reconnect. */
private fun Context.isNetworkEffectivelyOffline(): Boolean {
    // Having no active network or no capabilities counts as offline, and so does a network without
    // validated internet.
    val connectivity = getSystemService(ConnectivityManager::class.java) ?: return true
    val capabilities = connectivity.getNetworkCapabilities(connectivity.activeNetwork) ?: return true
    return !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
}
