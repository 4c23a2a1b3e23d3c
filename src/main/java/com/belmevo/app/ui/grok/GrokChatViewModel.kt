package com.belmevo.app.ui.grok

import android.content.Context
import android.net.ConnectivityManager
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.ViewModel
import com.belmevo.app.data.crypto.E2ECodec
import com.belmevo.app.data.crypto.E2EKeyStore
import com.belmevo.app.data.local.AgentWorkDeviceStore
import com.belmevo.app.data.local.PreferencesManager
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.data.remote.SupabaseAuth
import com.belmevo.app.ui.cc.AgentDisplayMode
import com.belmevo.app.ui.chat.RefreshState
import com.belmevo.app.util.AgentSendRetryTicker
import kotlin.Pair
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds the Grok chat screen state. Each public StateFlow or SharedFlow is a read-only view of the
 * backing field declared just above it. Only this class writes the private fields; the internal
 * ones can also be written from elsewhere in the module. workSelection comes from outside and is
 * only read here.
 */
class GrokChatViewModel(
    internal val api: QuanemexCloudAPI,
    internal val auth: SupabaseAuth,
    internal val agentDisplayMode: AgentDisplayMode,
    internal val e2eKeys: E2EKeyStore,
    internal val e2eCodec: E2ECodec,
    internal val prefs: PreferencesManager,
    internal val appContext: Context,
    private val workSelection: StateFlow<AgentWorkDeviceStore.Selection>,
) : ViewModel() {

    /**
     * StateFlow skips a value equal to the current one, so assigning an equal list does not notify
     * collectors. A change has to produce a list that compares unequal to be seen.
     */
    internal val _sessions = MutableStateFlow<List<QuanemexCloudAPI.GrokSession>>(emptyList())
    val sessions: StateFlow<List<QuanemexCloudAPI.GrokSession>> = _sessions.asStateFlow()
    internal val _open = MutableStateFlow<QuanemexCloudAPI.GrokSession?>(null)
    val open: StateFlow<QuanemexCloudAPI.GrokSession?> = _open.asStateFlow()
    internal val _blocks = MutableStateFlow<List<GrokBlock>>(emptyList())
    val blocks: StateFlow<List<GrokBlock>> = _blocks.asStateFlow()
    /**
     * Starts null rather than false, so observers can tell that no result has been recorded yet
     * instead of reading it as offline.
     */
    private val _online = MutableStateFlow<Boolean?>(null)
    val online: StateFlow<Boolean?> = _online.asStateFlow()
    /**
     * Unlike online, this starts true and is non-null, so it reads as online until something
     * stores false.
     */
    private val _lastCloudOnline = MutableStateFlow(true)
    val lastCloudOnline: StateFlow<Boolean> = _lastCloudOnline.asStateFlow()
    private val _ready = MutableStateFlow(false)
    val ready: StateFlow<Boolean> = _ready.asStateFlow()
    private val _historyFailed = MutableStateFlow(false)
    val historyFailed: StateFlow<Boolean> = _historyFailed.asStateFlow()
    private val _catchUpFailed = MutableStateFlow(false)
    val catchUpFailed: StateFlow<Boolean> = _catchUpFailed.asStateFlow()
    internal val _createFailed = MutableStateFlow(false)
    val createFailed: StateFlow<Boolean> = _createFailed.asStateFlow()
    private val _sendFailureNotice = MutableStateFlow("")
    val sendFailureNotice: StateFlow<String> = _sendFailureNotice.asStateFlow()
    private val _olderPageFailed = MutableStateFlow(false)
    val olderPageFailed: StateFlow<Boolean> = _olderPageFailed.asStateFlow()
    private val _firstScreenExplain = MutableStateFlow(false)
    val firstScreenExplain: StateFlow<Boolean> = _firstScreenExplain.asStateFlow()
    private val _lastHistoryFailureCode = MutableStateFlow<String?>(null)
    val lastHistoryFailureCode: StateFlow<String?> = _lastHistoryFailureCode.asStateFlow()

    /**
     * Starts as COMPLETED, so before any turn is loaded the transcript is not treated as in
     * progress.
     */
    private val _transcriptPhase = MutableStateFlow(GrokTranscriptPhase.COMPLETED)
    val transcriptPhase: StateFlow<GrokTranscriptPhase> = _transcriptPhase.asStateFlow()

    private val _refreshState = MutableStateFlow<RefreshState>(RefreshState.Idle)
    val refreshState: StateFlow<RefreshState> = _refreshState.asStateFlow()
    internal val _sending = MutableStateFlow(false)
    val sending: StateFlow<Boolean> = _sending.asStateFlow()
    internal var turnLifecycle = GrokTurnLifecycleState()
    private val _pending = MutableStateFlow<QuanemexCloudAPI.GrokEvent?>(null)
    val pending: StateFlow<QuanemexCloudAPI.GrokEvent?> = _pending.asStateFlow()
    private val _confirming = MutableStateFlow(false)
    val confirming: StateFlow<Boolean> = _confirming.asStateFlow()
    private val _hasOlder = MutableStateFlow(false)
    val hasOlder: StateFlow<Boolean> = _hasOlder.asStateFlow()
    private val _pinEpoch = MutableStateFlow(0)
    val pinEpoch: StateFlow<Int> = _pinEpoch.asStateFlow()
    // Live events held back while a history catch-up is in flight
    internal val heldCatchUpEvents = GrokHistoryLiveGate<QuanemexCloudAPI.GrokEvent>()
    private val _loadingOlder = MutableStateFlow(false)
    val loadingOlder: StateFlow<Boolean> = _loadingOlder.asStateFlow()
    private val _isWorking = MutableStateFlow(false)
    val isWorking: StateFlow<Boolean> = _isWorking.asStateFlow()
    private val _workPhase = MutableStateFlow<String?>(null)
    val workPhase: StateFlow<String?> = _workPhase.asStateFlow()
    private val _workingSince = MutableStateFlow<Long?>(null)
    val workingSince: StateFlow<Long?> = _workingSince.asStateFlow()
    private val _usageRemaining = MutableStateFlow<Int?>(null)
    val usageRemaining: StateFlow<Int?> = _usageRemaining.asStateFlow()
    private val _usageWindow = MutableStateFlow<GrokComposerStatusPolicy.UsageWindow?>(null)
    val usageWindow: StateFlow<GrokComposerStatusPolicy.UsageWindow?> = _usageWindow.asStateFlow()
    private val _usageSnapshot = MutableStateFlow<GrokComposerStatusPolicy.OfficialWindow?>(null)
    val usageSnapshot: StateFlow<GrokComposerStatusPolicy.OfficialWindow?> = _usageSnapshot.asStateFlow()
    internal val _draftPermissionMode = MutableStateFlow<String?>(null)
    val draftPermissionMode: StateFlow<String?> = _draftPermissionMode.asStateFlow()
    internal val _draftEffort = MutableStateFlow<String?>(null)
    val draftEffort: StateFlow<String?> = _draftEffort.asStateFlow()
    internal val _draftModel = MutableStateFlow<String?>(null)
    val draftModel: StateFlow<String?> = _draftModel.asStateFlow()
    private val active = MutableStateFlow(false)
    private val _firstLoadDone = MutableStateFlow(false)
    val firstLoadDone: StateFlow<Boolean> = _firstLoadDone.asStateFlow()
    private val _probeReached = MutableStateFlow(false)
    val probeReached: StateFlow<Boolean> = _probeReached.asStateFlow()
    private var probeAccountId: String? = null
    private val _everBound = MutableStateFlow(false)
    val everBound: StateFlow<Boolean> = _everBound.asStateFlow()
    private var selectedComputerId: String? = null
    private val _detachedWindow = MutableStateFlow<GrokDetachedWindow?>(null)
    val detachedWindow: StateFlow<GrokDetachedWindow?> = _detachedWindow.asStateFlow()

    private val _reanchorEpoch = MutableStateFlow(0)
    val reanchorEpoch: StateFlow<Int> = _reanchorEpoch.asStateFlow()

    private var historyState = GrokHistorySyncState()
    // Account/computer scope captured for each history request
    internal var requestScope: GrokHistoryRequestScope? = null
    private var olderPageState = GrokOlderPageState()
    private var lastFailureRetryable = false
    private val mediaLoader = GrokHistoryMediaLoader()
    private var paperAccountId: String? = null
    /**
     * Must stay above sendQueue. Property initializers run top to bottom, and sendQueue is handed
     * this object when it is built.
     */
    private val sendPort = object : GrokSendPort {
    }
    internal val sendQueue = GrokSendQueue(sendPort)
    private val networkRetryTicker = AgentSendRetryTicker()
    /**
     * Built from the constructor's prefs during initialization, so it shares that instance rather
     * than creating its own.
     */
    private val newSessionPrefs = GrokNewSessionPrefs(prefs)
    private val recoveryLifecycleObserver = object : DefaultLifecycleObserver {
    }
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
    }

    /**
     * The same key maps to one entry, so recording a second switch for a key replaces the earlier
     * pair.
     */
    private val _switchedPermission = MutableStateFlow<Map<String, Pair<String, Long>>>(emptyMap())
    val switchedPermission: StateFlow<Map<String, Pair<String, Long>>> = _switchedPermission.asStateFlow()
    private val _permissionSwitching = MutableStateFlow("")
    val permissionSwitching: StateFlow<String> = _permissionSwitching.asStateFlow()
    private val _permissionNotice = MutableStateFlow("")
    val permissionNotice: StateFlow<String> = _permissionNotice.asStateFlow()

    /**
     * Created with no replay and no buffer. emit suspends until every current collector has taken
     * the value, and a value emitted while nobody collects is lost. A restore therefore only
     * reaches the UI if it is collecting at that moment.
     */
    internal val _draftRestores = MutableSharedFlow<GrokDraftRestore>()
    val draftRestores: SharedFlow<GrokDraftRestore> = _draftRestores.asSharedFlow()

    private var lastUsageFetchMs = 0L

    private var activityRevision = 0

    /**
     * Each Job field holds the handle of a launched coroutine so it can be checked or cancelled
     * later. Each one starts null before anything is launched.
     */
    private var degradeJob: Job? = null

    private var serverReachExpiry: Job? = null

    private var historyGeneration = 0

    private var after = 0
    private var archiveStart: Int? = null
    private var catchUpJob: Job? = null
    internal var committedStart = 0
    private var firstScreenJob: Job? = null
    private var hasLoadedOlderPage = false
    internal var historyInFlight = false
    private var historyMediaCapable = false
    internal var lastCatchUpMs: Long? = null
    private var lastFailureCorrupt = false
    private var lastMacTail: List<GrokCachedTurn>? = null
    private var lastPaperSave: GrokPaperSaveKey? = null
    internal var listAfter = 0
    private var listWatchJob: Job? = null
    private var liveMediaReadQueued = false
    private var mediaOwner: GrokHistoryRequestScope? = null
    private var observationAccountId: String? = null
    private var probeGeneration = 0L
    private var recoveryAttempts = 0
    private var recoveryFingerprint: String? = null
    private var recoveryJob: Job? = null
    internal var recoveryPaused = false
    private var recoveryStartedAtMs: Long? = null
    private var restoredCachedPaper = false
    private var sessionWatchJob: Job? = null
    private var sourceCursorCapable = false
    private var sourceEpoch: String? = null
    private var sourceRevision: Int? = null
    // Catch-up batch staged for a request scope until it can be applied
    private var stagedCatchUp: Pair<GrokHistoryRequestScope, GrokHistoryCatchUpBatch>? = null
    internal var watchGeneration = 0
    private var watchOkAt: Long? = null
    private var watchRefreshJob: Job? = null
    internal var watchRefreshNeedsHistory = false
    internal var watchRefreshQueued = false
    private var watchStartedAt = 0L
    private var windowJob: Job? = null
}
