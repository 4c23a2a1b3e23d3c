package com.belmevo.app.ui.codex

import android.content.Context
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.crypto.E2EKeyStore
import com.belmevo.app.data.crypto.E2EPendingSendStore
import com.belmevo.app.data.local.AgentRailRoster
import com.belmevo.app.data.local.AgentWorkDeviceStore
import com.belmevo.app.data.local.PreferencesManager
import com.belmevo.app.data.model.CCBridgeInfo
import com.belmevo.app.data.model.CCSession
import com.belmevo.app.data.model.CodexSessionWindow
import com.belmevo.app.data.model.CodexSessionWindowRequest
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.data.remote.SupabaseAuth
import com.belmevo.app.ui.cc.AgentDisplayMode
import com.belmevo.app.util.NetworkMonitor
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

@HiltViewModel
class CodexConnectionViewModel @Inject constructor(
    private val api: QuanemexCloudAPI,
    private val auth: SupabaseAuth,
    private val listSync: CodexSessionListSync,
    private val agentDisplayMode: AgentDisplayMode,
    networkMonitor: NetworkMonitor,
    /** the desktop's live presence; its `desktopAlive` flow is exposed as [desktopAlive]. */
    private val desktopPresenceStore: CodexDesktopPresenceStore,
    preferencesManager: PreferencesManager,
    private val e2eKeyStore: E2EKeyStore,
    entryBus: CodexEntryBus,
    @ApplicationContext appContext: Context,
    e2ePendingSendStore: E2EPendingSendStore,
) : ViewModel() {
    private val networkMonitor = networkMonitor

    /** the engine key this viewmodel uses for its caches and display-mode lookups — always "codex". */
    private val engine: String = "codex"

    /** why the last session load failed; null when there is no failure. */
    private val _sessionLoadError = MutableStateFlow<String?>(null)
    val sessionLoadError: StateFlow<String?> = _sessionLoadError.asStateFlow()

    // the shared work-device selection and rail roster, read off the api's work-device store.
    val workSelection: StateFlow<AgentWorkDeviceStore.Selection> = api.workDevices.state
    val workRoster: StateFlow<AgentRailRoster> = api.workDevices.railRoster

    /** the cache namespace of the current work context. */
    private var workNamespace: String? = workContext()?.cacheNamespace
    /** true while the display mode is codex. */
    private val _active = MutableStateFlow(agentDisplayMode.mode.value == "codex")
    val active: StateFlow<Boolean> = _active.asStateFlow()
    // the cached session list, read once so both the session seed and the namespace share it.
    private val cachedSessions: Pair<List<CCSession>, Boolean>? =
        api.cachedCCSessions(engine, workContext())
    /** which account `_sessions` is keyed to. */
    private var sessionsNamespace: String? = api.currentUserIdForStorage()
    private val _bridgeOnline = MutableStateFlow(false)
    val bridgeOnline: StateFlow<Boolean> = _bridgeOnline.asStateFlow()
    /** the last known cloud-host state; null until one is known. */
    private val _lastCloudOnline = MutableStateFlow<Boolean?>(null)
    val lastCloudOnline: StateFlow<Boolean?> = _lastCloudOnline.asStateFlow()
    /** whether the last probe reached the server. */
    private val _probeReachedServer = MutableStateFlow(false)
    val probeReachedServer: StateFlow<Boolean> = _probeReachedServer.asStateFlow()
    val desktopAlive: StateFlow<Boolean> = desktopPresenceStore.desktopAlive
    private val _bridgeInfo = MutableStateFlow<CCBridgeInfo?>(null)
    val bridgeInfo: StateFlow<CCBridgeInfo?> = _bridgeInfo.asStateFlow()
    // the sidebar sync-state badge: Syncing while the bridge is online, Offline otherwise.
    private val _sidebarSyncState =
        MutableStateFlow(if (_bridgeOnline.value) CodexSidebarSyncState.Syncing else CodexSidebarSyncState.Offline)
    val sidebarSyncState: StateFlow<CodexSidebarSyncState> = _sidebarSyncState.asStateFlow()

    /** manual refresh, separate from the presence probe. */
    private val _manualRefreshState = MutableStateFlow<CodexManualRefreshState>(CodexManualRefreshState.Idle)
    val manualRefreshState: StateFlow<CodexManualRefreshState> = _manualRefreshState.asStateFlow()
    private val _sessions = MutableStateFlow<List<CCSession>>(cachedSessions?.first ?: emptyList())
    val sessions: StateFlow<List<CCSession>> = _sessions.asStateFlow()
    private val _sessionWindow = MutableStateFlow(api.cachedCodexSessionWindow(workContext()))
    val sessionWindow: StateFlow<CodexSessionWindow?> = _sessionWindow.asStateFlow()
    private val _windowHeld = MutableStateFlow(false)
    val windowHeld: StateFlow<Boolean> = _windowHeld.asStateFlow()
    private var windowRenewal = CodexRenewalState()
    private val _openSession = MutableStateFlow<CCSession?>(null)
    val openSession: StateFlow<CCSession?> = _openSession.asStateFlow()
    /** bumped when the open session changes. */
    private val _openSessionIdentity = MutableStateFlow(0L)
    val openSessionIdentity: StateFlow<Long> = _openSessionIdentity.asStateFlow()

    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    /** the e2ee preference, seeded synchronously from its stored value. */
    private val initialE2eEnabled: Boolean = runBlocking { preferencesManager.e2eEnabled.first() }
    /**
     * the collector in init subscribes for as long as viewModelScope lives, so the 5 s
     * WhileSubscribed timeout does not stop upstream before the viewmodel is cleared.
     */
    val e2eEnabled: StateFlow<Boolean> = preferencesManager.e2eEnabled.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        initialE2eEnabled,
    )
    /**
     * seeded from initialE2eEnabled so it is right before the collectLatest in init delivers
     * anything.
     */
    private val _e2eInstallReady = MutableStateFlow(e2eInstallerReadyBeforeRegistration(initialE2eEnabled))
    val e2eInstallReady: StateFlow<Boolean> = _e2eInstallReady.asStateFlow()

    /** true while the e2ee install state is being checked; seeded with the e2ee preference. */
    private val _e2eInstallChecking = MutableStateFlow(initialE2eEnabled)
    val e2eInstallChecking: StateFlow<Boolean> = _e2eInstallChecking.asStateFlow()

    private val _e2eInstallError = MutableStateFlow(false)
    val e2eInstallError: StateFlow<Boolean> = _e2eInstallError.asStateFlow()

    private var lastResult: BridgeProbeResult = BridgeProbeResult.ONLINE
    /**
     * only onStart does anything; the other overrides just call super. ProcessLifecycleOwner sends
     * onStart when the app's first activity starts.
     */
    private val foregroundObserver = object : DefaultLifecycleObserver {
        override fun onCreate(owner: LifecycleOwner) {
            super.onCreate(owner)
        }

        override fun onDestroy(owner: LifecycleOwner) {
            super.onDestroy(owner)
        }

        override fun onPause(owner: LifecycleOwner) {
            super.onPause(owner)
        }

        override fun onResume(owner: LifecycleOwner) {
            super.onResume(owner)
        }

        override fun onStop(owner: LifecycleOwner) {
            super.onStop(owner)
        }

        override fun onStart(owner: LifecycleOwner) {
            // re-probe when the app returns to the foreground while codex is the active mode.
            if (_active.value) probeWithRetry()
        }
    }

    init {
        // follow work-device changes by their cache namespace.
        viewModelScope.launch {
            // the first emission is the current namespace, so an active viewmodel also refreshes
            // here at startup. distinctUntilChanged skips selection changes that keep the same
            // namespace.
            workSelection
                .map { it.cacheNamespace }
                .distinctUntilChanged()
                .collect { namespace ->
                    workNamespace = namespace
                    // workNamespace is updated before the refresh starts.
                    if (_active.value) refreshSessions(true)
                }
        }
        // follow account changes.
        viewModelScope.launch {
            auth.currentUserIdFlow.collect {
                val namespace = api.currentUserIdForStorage()
                // only a change in the storage namespace resets the list. An emission that maps to
                // the same namespace does nothing.
                if (namespace != sessionsNamespace) {
                    sessionsNamespace = namespace
                    // the list is cleared before the refresh, so the previous account's sessions
                    // are not shown while the new ones load.
                    _sessions.value = emptyList()
                    if (_active.value) refreshSessions(true)
                }
            }
        }
        viewModelScope.launch {
            e2eEnabled.collectLatest { enabled ->
                _e2eInstallReady.value = e2eInstallerReadyBeforeRegistration(enabled)
            }
        }
        // the session list only syncs while codex is active. probe and the heartbeat below always
        // start.
        if (_active.value) {
            listSync.begin()
            refreshSessions(true)
        }
        probe()
        startHeartbeat()
        viewModelScope.launch {
            networkMonitor.available.collect {
                if (_active.value) probeWithRetry()
            }
        }
        // the lifecycle observer must be added on the main thread.
        viewModelScope.launch(Dispatchers.Main.immediate) {
            ProcessLifecycleOwner.get().lifecycle.addObserver(foregroundObserver)
        }
        viewModelScope.launch {
            listSync.tick.collect {
                if (_active.value) refreshSessions(false)
            }
        }
        viewModelScope.launch {
            listSync.bridgePending.collect { pending ->
                if (pending != null) probe()
            }
        }
        viewModelScope.launch {
            entryBus.events.collect {
                if (_active.value) probeWithRetry()
            }
        }
        viewModelScope.launch {
            // a non-null open request only switches active on. Only the mode collector below sets
            // it back to false.
            agentDisplayMode.openRequests.flow("codex").collect { request ->
                if (request != null) _active.value = true
            }
        }
        // collecting a StateFlow first delivers its current value, so the identity goes from 0 to
        // 1 right away. StateFlow drops a value equal to the one it holds, so setting the same
        // session again does not bump it.
        viewModelScope.launch {
            openSession.collect {
                _openSessionIdentity.value = _openSessionIdentity.value + 1
            }
        }
        viewModelScope.launch {
            agentDisplayMode.currentKey(engine).collect {
                // the refresh runs in its own child coroutine, not inside the collector.
                if (_active.value) launch { refreshSessions(true) }
            }
        }
        viewModelScope.launch {
            agentDisplayMode.codexDraftAdoption.collect { adoption ->
                if (adoption != null) refreshSessions(true)
            }
        }
        viewModelScope.launch {
            agentDisplayMode.codexMacPathFailed.collect { failed ->
                if (failed) probe()
            }
        }
        viewModelScope.launch {
            agentDisplayMode.mode.collect { mode ->
                _active.value = mode == "codex"
            }
        }
    }

    /**
     * these are declared after the init block, and Kotlin runs property initializers and init
     * blocks in declaration order. They are still unset while init runs, so nothing in init can
     * use them directly.
     */
    private var sessionRefreshJobRequest = CodexSessionWindowRequest()
    private val unsentStore = CodexUnsentNewSessions(appContext, api, e2ePendingSendStore, e2eKeyStore)
    private val _unsentNewSessions = MutableStateFlow<List<CodexUnsentNewSession>>(emptyList())
    val unsentNewSessions: StateFlow<List<CodexUnsentNewSession>> = _unsentNewSessions.asStateFlow()
}
