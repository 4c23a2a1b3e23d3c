package com.belmevo.app.ui.codex

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.crypto.E2EKeyStore
import com.belmevo.app.data.local.AgentRailRoster
import com.belmevo.app.data.local.AgentWorkDeviceStore
import com.belmevo.app.data.model.CCBridgeInfo
import com.belmevo.app.data.model.CCSession
import com.belmevo.app.data.model.CodexSessionWindow
import com.belmevo.app.data.model.CodexSessionWindowRequest
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.data.remote.SupabaseAuth
import com.belmevo.app.ui.cc.AgentDisplayMode
import com.belmevo.app.util.NetworkMonitor
import kotlin.Pair
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

/**
 * Each value the UI reads lives in a private MutableStateFlow and is exposed only through its
 * read-only asStateFlow view. Observers can collect these values but cannot write them.
 */
class CodexConnectionViewModel(
    private val api: QuanemexCloudAPI,
    private val auth: SupabaseAuth,
    private val listSync: CodexSessionListSync,
    private val agentDisplayMode: AgentDisplayMode,
    private val networkMonitor: NetworkMonitor,
    private val desktopPresenceStore: CodexDesktopPresenceStore,
    private val e2eKeyStore: E2EKeyStore,
    val workSelection: StateFlow<AgentWorkDeviceStore.Selection>,
    val workRoster: StateFlow<AgentRailRoster>,
    private val cachedSessions: Pair<List<CCSession>, Boolean>,
    private val unsentStore: CodexUnsentNewSessions,
) : ViewModel() {

    /**
     * These counters, jobs and flags all start at zero, false or null and belong to this view
     * model instance alone.
     */
    private var catalogReadSeq = 0L
    private var fastConfirm = false
    private var heartbeatJob: Job? = null
    private var heartbeatWeak = false
    private var lastVerifiedSidebarAtMs: Long? = null
    private var lastWideningSeq = 0L
    private var latestOfficialReadSeq = 0L
    private var pendingLiveReload = false
    private var probeGeneration = 0L
    private var retryJob: Job? = null
    private var sessionRefreshJob: Deferred<CodexSessionRefreshResult>? = null
    private var sessionRefreshJobFeedback = false
    private var sessionRefreshJobForce = false
    private var sessionRefreshJobRequest: CodexSessionWindowRequest? = null
    private var unreachableStreak = 0
    private var unsentReconciled = false
    private var unsentReload: Job? = null
    private var windowRenewalScheduled = false

    private val engine = "codex"

    private val _sessionLoadError = MutableStateFlow<String?>(null)
    val sessionLoadError: StateFlow<String?> = _sessionLoadError.asStateFlow()

    private var workNamespace: String = ""

    private val _active = MutableStateFlow(false)
    val active: StateFlow<Boolean> = _active.asStateFlow()

    private var sessionsNamespace: String = ""

    /**
     * Keep this declared before desktopAlive. That flow combines this one while the view model is
     * being constructed, and a flow declared after it would still be uninitialized then.
     */
    private val _bridgeOnline = MutableStateFlow(false)
    val bridgeOnline: StateFlow<Boolean> = _bridgeOnline.asStateFlow()

    private val _lastCloudOnline = MutableStateFlow(true)
    val lastCloudOnline: StateFlow<Boolean> = _lastCloudOnline.asStateFlow()
    private var lastServerReachAt: Long? = null
    private var serverReachExpiry: Job? = null

    /**
     * Starts true, so desktopAlive follows _bridgeOnline alone until a probe sets this to false.
     * For example, an online bridge with no probe yet gives true.
     */
    private val _probeReachedServer = MutableStateFlow(true)
    val probeReachedServer: StateFlow<Boolean> = _probeReachedServer.asStateFlow()

    /** True only while the bridge is online and the last probe reached the server. */
    val desktopAlive: StateFlow<Boolean> =
        combine(_bridgeOnline, _probeReachedServer) { verified, reached -> verified && reached }
            .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    private val _bridgeInfo = MutableStateFlow(CCBridgeInfo())
    val bridgeInfo: StateFlow<CCBridgeInfo> = _bridgeInfo.asStateFlow()

    /**
     * This initializer reads lastServerReachAt, which is declared above and still null at this
     * point, so the first state carries no reach time. Keep that property declared before this
     * one.
     */
    private val _sidebarSyncState = MutableStateFlow(CodexSidebarSyncState(
        lastServerReachMs = lastServerReachAt,
        hasCachedSessions = false,
    ))
    val sidebarSyncState: StateFlow<CodexSidebarSyncState> = _sidebarSyncState.asStateFlow()
    private val _manualRefreshState = MutableStateFlow(CodexManualRefreshState())
    val manualRefreshState: StateFlow<CodexManualRefreshState> = _manualRefreshState.asStateFlow()

    private val _sessions = MutableStateFlow<List<CCSession>>(emptyList())
    val sessions: StateFlow<List<CCSession>> = _sessions.asStateFlow()

    private val _sessionWindow = MutableStateFlow(CodexSessionWindow())
    val sessionWindow: StateFlow<CodexSessionWindow> = _sessionWindow.asStateFlow()

    private val _windowHeld = MutableStateFlow(false)
    val windowHeld: StateFlow<Boolean> = _windowHeld.asStateFlow()

    private var windowRenewal: CodexRenewalState? = null

    private val _openSession = MutableStateFlow<CCSession?>(null)
    val openSession: StateFlow<CCSession?> = _openSession.asStateFlow()

    private val _openSessionIdentity = MutableStateFlow(0L)
    val openSessionIdentity: StateFlow<Long> = _openSessionIdentity.asStateFlow()

    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    private val initialE2eEnabled: Boolean = false
    /**
     * No mutable reference to this flow is kept, so it holds initialE2eEnabled, which is false,
     * for the whole life of the view model.
     */
    val e2eEnabled: StateFlow<Boolean> = MutableStateFlow(initialE2eEnabled).asStateFlow()

    private val _e2eInstallReady = MutableStateFlow(false)
    val e2eInstallReady: StateFlow<Boolean> = _e2eInstallReady.asStateFlow()

    private var e2eInstallAttempt = 0L
    private val _e2eInstallChecking = MutableStateFlow(false)
    val e2eInstallChecking: StateFlow<Boolean> = _e2eInstallChecking.asStateFlow()

    private val _e2eInstallError = MutableStateFlow(false)
    val e2eInstallError: StateFlow<Boolean> = _e2eInstallError.asStateFlow()

    private var lastResult: BridgeProbeResult? = null

    /**
     * Overrides no callback, so every lifecycle event reaches the interface's empty default
     * methods.
     */
    private val foregroundObserver = object : DefaultLifecycleObserver {}

    private var statusAccountGeneration = 0L

    private var workBridgeChanged = false

    private val _unsentNewSessions = MutableStateFlow<List<CodexUnsentNewSession>>(emptyList())
    val unsentNewSessions: StateFlow<List<CodexUnsentNewSession>> = _unsentNewSessions.asStateFlow()
}
