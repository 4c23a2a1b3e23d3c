package com.belmevo.app.ui.grok

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.crypto.E2ECodec
import com.belmevo.app.data.crypto.E2EKeyStore
import com.belmevo.app.data.local.AgentWorkDeviceStore
import com.belmevo.app.data.local.GrokTranscriptCache
import com.belmevo.app.data.local.PreferencesManager
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.data.remote.SupabaseAuth
import com.belmevo.app.ui.cc.AgentDisplayMode
import com.belmevo.app.ui.chat.RefreshState
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

class GrokChatViewModel @Inject constructor(
    private val api: QuanemexCloudAPI,
    private val auth: SupabaseAuth,
    private val agentDisplayMode: AgentDisplayMode,
    private val e2eKeys: E2EKeyStore,
    private val e2eCodec: E2ECodec,
    private val prefs: PreferencesManager,
    @ApplicationContext private val appContext: Context,
) : ViewModel() {

    private var mediaOwner: GrokHistoryRequestScope? = null
    /**
     * Set when recovery is paused, so onStart resumes only recovery that a stop actually paused.
     */
    private var recoveryPaused = false

    private val workSelection: StateFlow<AgentWorkDeviceStore.Selection> = api.workDevices.state

    private val _sessions = MutableStateFlow<List<QuanemexCloudAPI.GrokSession>>(emptyList())
    val sessions: StateFlow<List<QuanemexCloudAPI.GrokSession>> = _sessions.asStateFlow()

    private val _open = MutableStateFlow<QuanemexCloudAPI.GrokSession?>(null)
    val open: StateFlow<QuanemexCloudAPI.GrokSession?> = _open.asStateFlow()

    private val _blocks = MutableStateFlow<List<GrokBlock>>(emptyList())
    val blocks: StateFlow<List<GrokBlock>> = _blocks.asStateFlow()

    private val _online = MutableStateFlow(false)
    val online: StateFlow<Boolean> = _online.asStateFlow()
    private val _lastCloudOnline = MutableStateFlow<Boolean?>(null)
    val lastCloudOnline: StateFlow<Boolean?> = _lastCloudOnline.asStateFlow()

    private val _ready = MutableStateFlow(false)
    val ready: StateFlow<Boolean> = _ready.asStateFlow()
    private val _historyFailed = MutableStateFlow(false)
    val historyFailed: StateFlow<Boolean> = _historyFailed.asStateFlow()
    private val _catchUpFailed = MutableStateFlow(false)
    val catchUpFailed: StateFlow<Boolean> = _catchUpFailed.asStateFlow()
    private val _createFailed = MutableStateFlow(false)
    val createFailed: StateFlow<Boolean> = _createFailed.asStateFlow()
    private val _sendFailureNotice = MutableStateFlow<String?>(null)
    val sendFailureNotice: StateFlow<String?> = _sendFailureNotice.asStateFlow()

    private val _olderPageFailed = MutableStateFlow(false)
    val olderPageFailed: StateFlow<Boolean> = _olderPageFailed.asStateFlow()

    private val _firstScreenExplain = MutableStateFlow(false)
    val firstScreenExplain: StateFlow<Boolean> = _firstScreenExplain.asStateFlow()

    private val _lastHistoryFailureCode = MutableStateFlow<String?>(null)
    val lastHistoryFailureCode: StateFlow<String?> = _lastHistoryFailureCode.asStateFlow()

    private val _transcriptPhase = MutableStateFlow(GrokTranscriptPhase.IDLE)
    val transcriptPhase: StateFlow<GrokTranscriptPhase> = _transcriptPhase.asStateFlow()

    private val _refreshState = MutableStateFlow(RefreshState.IDLE)
    val refreshState: StateFlow<RefreshState> = _refreshState.asStateFlow()

    private val _sending = MutableStateFlow(false)
    val sending: StateFlow<Boolean> = _sending.asStateFlow()

    private var turnLifecycle = GrokTurnLifecycleState()

    private val _pending = MutableStateFlow<QuanemexCloudAPI.GrokEvent?>(null)
    val pending: StateFlow<QuanemexCloudAPI.GrokEvent?> = _pending.asStateFlow()

    private val _confirming = MutableStateFlow(false)
    val confirming: StateFlow<Boolean> = _confirming.asStateFlow()

    private val _hasOlder = MutableStateFlow(false)
    val hasOlder: StateFlow<Boolean> = _hasOlder.asStateFlow()

    private val _pinEpoch = MutableStateFlow(0)
    val pinEpoch: StateFlow<Int> = _pinEpoch.asStateFlow()

    // Events received while catch-up fetches the committed gap.
    private val heldCatchUpEvents = GrokHistoryLiveGate<QuanemexCloudAPI.GrokEvent>()

    private val _loadingOlder = MutableStateFlow(false)
    val loadingOlder: StateFlow<Boolean> = _loadingOlder.asStateFlow()

    private val _isWorking = MutableStateFlow(false)
    val isWorking: StateFlow<Boolean> = _isWorking.asStateFlow()

    private val _workPhase = MutableStateFlow<String?>(null)
    val workPhase: StateFlow<String?> = _workPhase.asStateFlow()
    private val _workingSince = MutableStateFlow<Long?>(null)
    val workingSince: StateFlow<Long?> = _workingSince.asStateFlow()

    // Remaining Grok plan credits; null until reported.
    private val _usageRemaining = MutableStateFlow<Int?>(null)
    val usageRemaining: StateFlow<Int?> = _usageRemaining.asStateFlow()

    private val _usageWindow = MutableStateFlow<GrokComposerStatusPolicy.UsageWindow?>(null)
    val usageWindow: StateFlow<GrokComposerStatusPolicy.UsageWindow?> = _usageWindow.asStateFlow()
    private val _usageSnapshot = MutableStateFlow<GrokComposerStatusPolicy.OfficialWindow?>(null)
    val usageSnapshot: StateFlow<GrokComposerStatusPolicy.OfficialWindow?> = _usageSnapshot.asStateFlow()

    // Draft settings for the next new session, restored from the new-session prefs below.
    private val _draftPermissionMode = MutableStateFlow("")
    val draftPermissionMode: StateFlow<String> = _draftPermissionMode.asStateFlow()
    private val _draftEffort = MutableStateFlow("")
    val draftEffort: StateFlow<String> = _draftEffort.asStateFlow()
    private val _draftModel = MutableStateFlow<String?>(null)
    val draftModel: StateFlow<String?> = _draftModel.asStateFlow()

    /**
     * Starts active only if the display mode is already grokbuild at construction.
     */
    val active = MutableStateFlow(agentDisplayMode.mode.value == "grokbuild")

    private val _firstLoadDone = MutableStateFlow(false)
    val firstLoadDone: StateFlow<Boolean> = _firstLoadDone.asStateFlow()

    private val _probeReached = MutableStateFlow(false)
    val probeReached: StateFlow<Boolean> = _probeReached.asStateFlow()
    /**
     * Captured at construction. It is compared later to detect an account switch.
     */
    private var probeAccountId = accountId()

    private val _everBound = MutableStateFlow(false)
    val everBound: StateFlow<Boolean> = _everBound.asStateFlow()

    /**
     * Seeded from the current selection so the field holds a real id before the collector below
     * first runs.
     */
    private var selectedComputerId = api.workDevices.state.value.computerId

    private val _detachedWindow = MutableStateFlow<GrokDetachedWindow?>(null)
    val detachedWindow: StateFlow<GrokDetachedWindow?> = _detachedWindow.asStateFlow()

    private var historyState: GrokHistorySyncState = GrokHistorySyncState.Unknown

    init {
        // These fields are assigned before hydrateFromCache and restoreLast run, because both run
        // later in this block and may read them.
        _reanchorEpoch = MutableStateFlow(0)
        reanchorEpoch = _reanchorEpoch.asStateFlow()
        requestScope = GrokHistoryRequestScope("", "", "", 0)
        olderPageState = GrokOlderPageState.Idle
        lastFailureRetryable = true
        paperAccountId = accountId()
        // Must be assigned before the draft settings are read from it further down.
        newSessionPrefs = GrokNewSessionPrefs(appContext)
        // Pauses history recovery in the background and resumes it when the app
        // returns to the foreground.
        recoveryLifecycleObserver = object : DefaultLifecycleObserver {
            override fun onStop(owner: LifecycleOwner) {
                pauseHistoryRecovery()
            }
            override fun onStart(owner: LifecycleOwner) {
                // Waiting sends resume on every return to the foreground. History recovery resumes
                // only if this view model is active and a stop paused it.
                sendQueue.resumeWaiting()
                if (active.value && recoveryPaused) resumeHistoryRecovery()
            }
        }
        networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // ConnectivityManager calls this back on its own thread, so the send queue is only
                // touched after hopping to Main.
                viewModelScope.launch(Dispatchers.Main) { sendQueue.onNetworkReady() }
            }
        }
        viewModelScope.launch {
            auth.currentUserIdFlow.collect { onAccountChanged(it) }
        }
        GrokTranscriptCache.configure(appContext)
        // Restore the draft settings for new sessions.
        _draftPermissionMode.value = newSessionPrefs.mode()
        _draftEffort.value = newSessionPrefs.effort()
        _draftModel.value = newSessionPrefs.model()
        // Show the cached transcript before the live session list returns.
        hydrateFromCache()

        // Reopen the last Grok session the user was in.
        restoreLast()

        viewModelScope.launch {
            // Only a change of computer id triggers a reaction, not other selection fields. The
            // StateFlow replays its current value, so this also runs once at startup with the
            // seeded id.
            api.workDevices.state.map { it.computerId }.distinctUntilChanged().collect {
                selectedComputerId = it
                reactToComputerSelection()
            }
        }
        viewModelScope.launch {
            agentDisplayMode.mode.collect {
                reactToModeSignal()
            }
        }
        viewModelScope.launch {
            agentDisplayMode.currentKey("grokbuild").collect { key ->
                if (key != GrokSessionPrefs.REMOTE_SESSION_NONE_KEY) {
                    GrokSessionPrefs.clearFreshCloudOpen(appContext)
                }
            }
        }
        viewModelScope.launch {
            // combine emits again whenever either source changes. While an open request stays
            // non-null, every update to the session list that contains a session with a non-empty
            // id calls restoreLast again.
            combine(
                agentDisplayMode.openRequests.flow("grokbuild"),
                _sessions,
            ) { request, grok ->
                request != null && grok.any { it.grokSessionId.isNotEmpty() }
            }.collect { shouldTakeHandoff ->
                if (shouldTakeHandoff) restoreLast()
            }
        }
        startWatching()
        // Lifecycle observers must be added on the main thread. Main.immediate runs this at once
        // when already on main, and otherwise posts it there.
        viewModelScope.launch(Dispatchers.Main.immediate) {
            ProcessLifecycleOwner.get().lifecycle.addObserver(recoveryLifecycleObserver)
        }
        // Registration can throw, for example without network-state permission. The failure is
        // swallowed, and the send queue is then never woken by onAvailable.
        runCatching {
            appContext.getSystemService(ConnectivityManager::class.java)
                ?.registerDefaultNetworkCallback(networkCallback)
        }
        // These flows are created last in the block. Nothing above reads them.
        _switchedPermission = MutableStateFlow(emptyMap())
        switchedPermission = _switchedPermission.asStateFlow()
        _permissionSwitching = MutableStateFlow(null)
        permissionSwitching = _permissionSwitching.asStateFlow()
        _permissionNotice = MutableStateFlow(null)
        permissionNotice = _permissionNotice.asStateFlow()
        // With one extra buffer slot, a restore can be emitted without suspending while a
        // collector is busy. Without a subscriber the emission is dropped, since nothing is
        // replayed.
        _draftRestores = MutableSharedFlow(extraBufferCapacity = 1)
        draftRestores = _draftRestores.asSharedFlow()
    }
}
