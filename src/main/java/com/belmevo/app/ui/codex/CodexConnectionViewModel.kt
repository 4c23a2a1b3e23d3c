/*
 * Keeps the state of the Codex desktop bridge and its session sidebar for the current account and
 * work device, and decides which session page is open. Bridge state comes from probes: a bridge
 * read, then a status read if that fails. Probes run at start, from a heartbeat loop, on network,
 * foreground and entry signals, and after every forced list read. Session reads go through
 * runSessionRefresh, which joins or starts one shared deferred job. That job runs
 * performSessionRefresh, which fetches a catalog, passes it through admitCatalog and rebinds the
 * open session. All of this is keyed by account and work namespace. Most entry points first call
 * adoptCurrentAccountCache; when either namespace has changed, it bumps the generation counters so
 * in-flight probes and reads drop their results, then reloads every per-account value from the
 * caches.
 */
package com.belmevo.app.ui.codex

import android.app.Application
import android.content.Context
import android.os.SystemClock
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.crypto.E2EKeyStore
import com.belmevo.app.data.crypto.E2EPendingSendStore
import com.belmevo.app.data.local.AgentRailRoster
import com.belmevo.app.data.local.AgentWorkDeviceStore
import com.belmevo.app.data.local.PreferencesManager
import com.belmevo.app.data.model.AgentWorkContext
import com.belmevo.app.data.model.CCBridgeInfo
import com.belmevo.app.data.model.CCBridgeStatusInfo
import com.belmevo.app.data.model.CCSession
import com.belmevo.app.data.model.CodexIncludeResult
import com.belmevo.app.data.model.CodexSessionCatalog
import com.belmevo.app.data.model.CodexSessionWindow
import com.belmevo.app.data.model.CodexSessionWindowRequest
import com.belmevo.app.data.model.CodexSidebarAction
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.data.remote.SupabaseAuth
import com.belmevo.app.ui.cc.AgentDisplayMode
import com.belmevo.app.ui.cc.workLoadError
import com.belmevo.app.ui.components.AgentBridgeChainPolicy
import com.belmevo.app.ui.session.SessionListRefreshPolicy
import com.belmevo.app.util.NetworkMonitor
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlin.Pair
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * The constructor blocks on runBlocking to read the stored e2ee preference, so creating this
 * ViewModel waits for that first stored value.
 */
@HiltViewModel
class CodexConnectionViewModel @Inject constructor(
    internal val api: QuanemexCloudAPI,
    private val auth: SupabaseAuth,
    internal val listSync: CodexSessionListSync,
    internal val agentDisplayMode: AgentDisplayMode,
    networkMonitor: NetworkMonitor,
    /** the desktop's live presence; its `desktopAlive` flow is exposed as [desktopAlive]. */
    private val desktopPresenceStore: CodexDesktopPresenceStore,
    preferencesManager: PreferencesManager,
    private val e2eKeyStore: E2EKeyStore,
    entryBus: CodexEntryBus,
    @ApplicationContext appContext: Context,
    e2ePendingSendStore: E2EPendingSendStore,
) : ViewModel() {
    private companion object {
        /**
         * The engine key passed to the work-device store for context lookups, directory listings
         * and device selection.
         */
        private const val ENGINE = "codex"
        private fun doProbeIsCurrent(uid: String, m: CodexConnectionViewModel, gen: Long): Boolean =
            uid == m.api.currentUserIdForStorage() && gen == m.probeGeneration
    }

    /** 一次 probe 的结果。 */
    private enum class BridgeProbeResult { ONLINE, BRIDGE_OFFLINE, UNREACHABLE }

    /**
     * Outcome of admitCatalog. Applied replaced the window and the rows, Held only merged rows
     * into the current list, and Dropped changed nothing. A forced read that is not Applied is
     * reported as non-authoritative. The live reload skips the open-session rebind only on
     * Dropped.
     */
    private enum class CatalogAdmission {
        Applied,
        Held,
        Dropped
    }

    /**
     * success carries performSessionRefresh's authoritative flag; includeResult is filled in only
     * for forced reads that stayed authoritative.
     */
    private data class CodexSessionRefreshResult(
        val success: Boolean,
        val includeResult: CodexIncludeResult? = null,
    )

    /**
     * Kept as a property so the init collector can read availability emissions for the whole life
     * of the ViewModel.
     */
    private val networkMonitor = networkMonitor
    /** the engine key this viewmodel uses for its caches and display-mode lookups — always "codex". */
    internal val engine: String = "codex"
    /** why the last session load failed; null when there is no failure. */
    internal val _sessionLoadError = MutableStateFlow<String?>(null)
    val sessionLoadError: StateFlow<String?> = _sessionLoadError.asStateFlow()
    // the shared work-device selection and rail roster, read off the api's work-device store.
    val workSelection: StateFlow<AgentWorkDeviceStore.Selection> = api.workDevices.state
    val workRoster: StateFlow<AgentRailRoster> = api.workDevices.railRoster
    /** the cache namespace of the current work context. */
    private var workNamespace: String? = workContext()?.cacheNamespace
    /** true while the display mode is codex. */
    internal val _active = MutableStateFlow(agentDisplayMode.mode.value == "codex")
    val active: StateFlow<Boolean> = _active.asStateFlow()
    // the cached session list, read once so both the session seed and the namespace share it.
    private val cachedSessions: Pair<List<CCSession>, Boolean>? =
        api.cachedCCSessions(engine, workContext())
    /** which account `_sessions` is keyed to. */
    private var sessionsNamespace: String? = api.currentUserIdForStorage()
    /**
     * Written by applyBridgeFlag, by the transport-miss verdict in doProbe and by the account
     * reset, which sets it to false.
     */
    internal val _bridgeOnline = MutableStateFlow(false)
    val bridgeOnline: StateFlow<Boolean> = _bridgeOnline.asStateFlow()
    /** the last known cloud-host state; null until one is known. */
    private val _lastCloudOnline = MutableStateFlow<Boolean?>(null)
    val lastCloudOnline: StateFlow<Boolean?> = _lastCloudOnline.asStateFlow()
    /** whether the last probe reached the server. */
    private val _probeReachedServer = MutableStateFlow(false)
    val probeReachedServer: StateFlow<Boolean> = _probeReachedServer.asStateFlow()
    val desktopAlive: StateFlow<Boolean?> = desktopPresenceStore.desktopAlive
    /**
     * Set only from a successful bridge read in doProbe, and cleared on any account or
     * work-namespace change.
     */
    private val _bridgeInfo = MutableStateFlow<CCBridgeInfo?>(null)
    val bridgeInfo: StateFlow<CCBridgeInfo?> = _bridgeInfo.asStateFlow()
    // the sidebar sync-state badge: Syncing while the bridge is online, Offline otherwise.
    private val _sidebarSyncState =
        MutableStateFlow(if (_bridgeOnline.value) CodexSidebarSyncState.Syncing else CodexSidebarSyncState.Offline)
    val sidebarSyncState: StateFlow<CodexSidebarSyncState> = _sidebarSyncState.asStateFlow()
    /** manual refresh, separate from the presence probe. */
    private val _manualRefreshState = MutableStateFlow<CodexManualRefreshState>(CodexManualRefreshState.Idle)
    val manualRefreshState: StateFlow<CodexManualRefreshState> = _manualRefreshState.asStateFlow()
    /**
     * Seeded from the cached list so rows show before the first read. After that it is replaced on
     * Apply, merged on Hold and patched in place by publishUpdatedSession.
     */
    internal val _sessions = MutableStateFlow<List<CCSession>>(cachedSessions?.first ?: emptyList())
    val sessions: StateFlow<List<CCSession>> = _sessions.asStateFlow()
    /**
     * Seeded from the cached window; loadEarlierSessions and searchComputer build their requests
     * from this value.
     */
    private val _sessionWindow = MutableStateFlow(api.cachedCodexSessionWindow(workContext()))
    val sessionWindow: StateFlow<CodexSessionWindow?> = _sessionWindow.asStateFlow()
    /**
     * True after a Hold admission and false after Apply or an account reset; scheduleWindowRenewal
     * renews only while it is still true.
     */
    private val _windowHeld = MutableStateFlow(false)
    val windowHeld: StateFlow<Boolean> = _windowHeld.asStateFlow()
    /**
     * Reset to a fresh state whenever a snapshot is applied or the account changes, and advanced
     * by afterRenewalFailure when a renewal read is held or fails.
     */
    private var windowRenewal = CodexRenewalState()
    /**
     * The page shown to the user. It holds either a listed session or the pseudo-session with key
     * "new" made by openNewSession.
     */
    internal val _openSession = MutableStateFlow<CCSession?>(null)
    val openSession: StateFlow<CCSession?> = _openSession.asStateFlow()
    /** bumped when the open session changes. */
    private val _openSessionIdentity = MutableStateFlow(0L)
    val openSessionIdentity: StateFlow<Long> = _openSessionIdentity.asStateFlow()
    /**
     * Raised at the start of each refresh. The finally block clears it only while that read is
     * still current, so a superseded read cannot clear the flag of a newer read.
     */
    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()
    /** the e2ee preference, seeded synchronously from its stored value. */
    private val initialE2eEnabled: Boolean = runBlocking { preferencesManager.e2eEnabled.first() }
    /**
     * The init block collects this flow for the life of viewModelScope, so the five-second
     * WhileSubscribed window never lapses while the ViewModel lives.
     */
    val e2eEnabled: StateFlow<Boolean> = preferencesManager.e2eEnabled.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        initialE2eEnabled,
    )
    /**
     * Recomputed on every preference emission; after that, prepareE2eInstall sets it from the
     * registration outcome.
     */
    internal val _e2eInstallReady = MutableStateFlow(e2eInstallerReadyBeforeRegistration(initialE2eEnabled))
    val e2eInstallReady: StateFlow<Boolean> = _e2eInstallReady.asStateFlow()
    /** true while the e2ee install state is being checked; seeded with the e2ee preference. */
    internal val _e2eInstallChecking = MutableStateFlow(initialE2eEnabled)
    val e2eInstallChecking: StateFlow<Boolean> = _e2eInstallChecking.asStateFlow()
    /**
     * True only when the latest registration result that was applied reported failure.
     */
    internal val _e2eInstallError = MutableStateFlow(false)
    val e2eInstallError: StateFlow<Boolean> = _e2eInstallError.asStateFlow()
    /**
     * Returned unchanged by doProbe when a probe is superseded. That is why probeWithRetry can
     * stop early on a stale ONLINE. The account reset sets it to UNREACHABLE.
     */
    private var lastResult: BridgeProbeResult = BridgeProbeResult.ONLINE
    /**
     * Registered on the process lifecycle. Only onStart does work; it re-probes when the app as a
     * whole comes back to the foreground.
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
    /**
     * The request of the running refresh job. Later forced callers test it with covers() to decide
     * whether they can reuse that job's result.
     */
    private var sessionRefreshJobRequest = CodexSessionWindowRequest()
    /**
     * Holds the unsent-new-session rows, built from the app context, the api and both e2ee stores.
     */
    private val unsentStore = CodexUnsentNewSessions(appContext, api, e2ePendingSendStore, e2eKeyStore)
    private val _unsentNewSessions = MutableStateFlow<List<CodexUnsentNewSession>>(emptyList())
    val unsentNewSessions: StateFlow<List<CodexUnsentNewSession>> = _unsentNewSessions.asStateFlow()
    /**
     * Incremented by every catalog read, both full refreshes and live reloads. Each read keeps its
     * own number to compare against the widening and official baselines.
     */
    private var catalogReadSeq = 0L
    /**
     * Set by the first transport miss and cleared by any successful read or online verdict.
     */
    private var fastConfirm = false
    private var heartbeatJob: Job? = null
    /**
     * Records whether the running heartbeat loop was armed at the slow 120 s cadence.
     */
    private var heartbeatWeak = false
    /**
     * elapsedRealtime of the last forced, authoritative, full-list read; revalidateSidebarOnEntry
     * skips reads within 30 s of it.
     */
    private var lastVerifiedSidebarAtMs: Long? = null
    /**
     * readSeq of the last applied read that widened the window. admitCatalog uses it to drop
     * narrower reads that started earlier.
     */
    private var lastWideningSeq = 0L
    /**
     * readSeq of the newest forced read. Any read with a smaller number fails isCurrentRead and is
     * discarded.
     */
    private var latestOfficialReadSeq = 0L
    /**
     * Set when a live reload arrives during a forced refresh. The job's completion handler then
     * turns it into exactly one reload.
     */
    private var pendingLiveReload = false
    /**
     * Bumped by each probe, by noteServerReachable and by the account reset; a probe whose number
     * no longer matches drops its result.
     */
    private var probeGeneration = 0L
    private var retryJob: Job? = null
    private var sessionRefreshJob: Deferred<CodexSessionRefreshResult>? = null
    private var sessionRefreshJobFeedback = false
    private var sessionRefreshJobForce = false
    /**
     * Probes in a row that reached neither the bridge nor the status endpoint. Three or more
     * switch the heartbeat to 120 s.
     */
    private var unreachableStreak = 0
    private var unsentReconciled = false
    private var unsentReload: Job? = null
    /**
     * Keeps at most one renewal waiter in flight.
     */
    private var windowRenewalScheduled = false
    /**
     * Wall-clock time of the last read that reached the server; bridgeConfirmedOffline checks it
     * against 60 s.
     */
    private var lastServerReachAt: Long? = null
    private var serverReachExpiry: Job? = null
    /**
     * Number of the latest e2ee registration attempt. Each new attempt makes older in-flight
     * results stale.
     */
    internal var e2eInstallAttempt = 0L
    /**
     * Bumped on every account or work-namespace change; refresh paths compare against it to
     * discard stale results.
     */
    private var statusAccountGeneration = 0L
    /**
     * Set from the error of a failed refresh. While it is set, needsWorkDevice returns true and
     * openNewSession refuses to open a page.
     */
    internal var workBridgeChanged = false

    /**
     * Collectors are launched first. The list sync begins only if codex is already the active
     * mode, but the first probe and the heartbeat start regardless of mode.
     */
    init {
        // follow work-device changes by their cache namespace.
        viewModelScope.launch {
            // Mapping a StateFlow delivers its current value first, so this also fires once at
            // start. adoptCurrentAccountCache returns early when nothing changed, and the
            // positional true here is selectDefaultIfNone, not forceSync.
            workSelection
                .map { it.selected[engine]?.cacheNamespace }
                .distinctUntilChanged()
                .collect { namespace ->
                    adoptCurrentAccountCache()
                    if (_active.value) refreshSessions(true)
                }
        }
        // follow account changes.
        viewModelScope.launch {
            // Compares the storage id from the api, not the emitted value. When nobody has adopted
            // the new account yet, adoption loads that account's cached rows, and the next line
            // then empties the list anyway.
            auth.currentUserIdFlow.collect {
                val namespace = api.currentUserIdForStorage()
                if (namespace != sessionsNamespace) {
                    adoptCurrentAccountCache()
                    _sessions.value = emptyList()
                    if (_active.value) refreshSessions(true)
                }
            }
        }
        viewModelScope.launch {
            // collectLatest cancels a still-running install step when the preference flips again,
            // so only the latest setting finishes.
            e2eEnabled.collectLatest { enabled ->
                _e2eInstallReady.value = e2eInstallerReadyBeforeRegistration(enabled)
                // With protection on, the phone's key is registered before the installer may run.
                E2eInstallStep(this@CodexConnectionViewModel)(enabled)
            }
        }
        if (_active.value) {
            listSync.begin()
            refreshSessions(true)
        }
        probe()
        startHeartbeat()
        viewModelScope.launch {
            // Each availability emission triggers a retrying probe while codex is active.
            networkMonitor.available.collect {
                if (_active.value) probeWithRetry()
            }
        }
        // the lifecycle observer must be added on the main thread.
        viewModelScope.launch(Dispatchers.Main.immediate) {
            ProcessLifecycleOwner.get().lifecycle.addObserver(foregroundObserver)
        }
        viewModelScope.launch {
            // Periodic ticks from the list sync do a non-forced catalog read while active.
            listSync.tick.collect {
                if (_active.value) refreshSessions(false)
            }
        }
        viewModelScope.launch {
            listSync.bridgePending.collect(PendingBridgeCollector(this@CodexConnectionViewModel))
        }
        viewModelScope.launch {
            // Entry requests from the bus re-probe only while codex is active.
            entryBus.enterRequests.collect {
                if (_active.value) probeWithRetry()
            }
        }
        viewModelScope.launch {
            // Two collectors share this open-request flow. This one only switches the mode to
            // active; the one on the next line handles the actual opening.
            agentDisplayMode.openRequests.flow("codex").collect { request ->
                if (request != null) _active.value = true
            }
        }
        // A request to open one session (a push's link, the focus hint's Switch) opens it here.
        viewModelScope.launch { agentDisplayMode.openRequests.flow("codex").collect(OpenRequestCollector(this@CodexConnectionViewModel)) }
        // collecting a StateFlow first delivers its current value, so the identity goes from 0 to
        // 1 right away. Only a change of key bumps it, so a same-key replacement keeps the
        // identity.
        viewModelScope.launch {
            openSession.map { it?.key }.distinctUntilChanged().collect {
                _openSessionIdentity.value = _openSessionIdentity.value + 1
            }
        }
        viewModelScope.launch {
            // Each current-session key emission schedules a refresh with default selection while
            // active.
            agentDisplayMode.currentKey(engine).collect {
                if (_active.value) launch { refreshSessions(true) }
            }
        }
        viewModelScope.launch {
            // A non-null draft adoption refreshes the list with default selection, whether or not
            // codex is active.
            agentDisplayMode.codexDraftAdoption.collect { adoption ->
                if (adoption != null) refreshSessions(true)
            }
        }
        viewModelScope.launch {
            // When the mac path reports failure, a probe runs at once so the bridge flag is
            // re-decided.
            agentDisplayMode.codexMacPathFailed.collect { failed ->
                if (failed) probe()
            }
        }
        viewModelScope.launch {
            // Mirrors the shared display mode into _active. Every other "while active" check in
            // this class reads from this flag.
            agentDisplayMode.mode.collect { mode ->
                _active.value = mode == "codex"
            }
        }
    }

    /**
     * Reloads the work connections, then clears the bridge-changed flag and runs a forced refresh
     * and a probe. Any non-cancellation failure shows the load error for an unchanged bridge.
     * Cancellation is rethrown so scope teardown still stops the coroutine.
     */
    fun retryWorkConnection() {
        viewModelScope.launch {
            try {
                api.refreshWorkConnections()
                workBridgeChanged = false
                refreshSessions(forceSync = true)
                probe()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _sessionLoadError.value = workLoadError(false)
            }
        }
    }

    /**
     * True when there is no work context for this engine, or when the last refresh reported that
     * the work bridge changed.
     */
    fun needsWorkDevice(): Boolean = workContext() == null || workBridgeChanged

    fun workContext(): AgentWorkContext? = api.workDevices.context(ENGINE)

    /** 列出当前工作设备上的目录；工作设备在请求期间变化时以取消结束。 */
    suspend fun listWorkDirectory(path: String, context: AgentWorkContext): QuanemexCloudAPI.CCDirListing {
        // The ticket is taken before any check. The listing is returned only if that ticket is
        // still reported current and the passed context still equals the selected one. If not, a
        // CancellationException is thrown so callers treat the result as cancelled, not as an
        // error.
        val ticket = api.workDevices.ticket()
        if (context != workContext()) {
            throw CancellationException()
        }
        val listing = api.ccListDir(path, ENGINE, context.workDeviceId)
        if (!api.workDevices.current(ticket) || context != workContext()) {
            throw CancellationException()
        }
        return listing
    }

    /**
     * Acts only for a codex context that the store accepts. The adoption that follows sees the new
     * work namespace and resets per-account state before the forced read and the probe.
     */
    fun selectWorkDevice(context: AgentWorkContext) {
        if (context.engine == ENGINE && api.workDevices.select(context)) {
            workBridgeChanged = false
            _sessionLoadError.value = null
            adoptCurrentAccountCache()
            refreshSessions(forceSync = true)
            probe()
        }
    }

    fun probe() {
        viewModelScope.launch {
            doProbe()
        }
    }

    /**
     * Claims a new probe generation before any network call, so only the newest probe may write
     * state. A superseded probe returns the previous lastResult without touching anything.
     */
    private suspend fun doProbe(): BridgeProbeResult {
        adoptCurrentAccountCache()
        val namespace = sessionsNamespace
        val generation = probeGeneration + 1L
        probeGeneration = generation

        // 账号或更新的 probe 已经接手时，这次结果不再生效。
        fun isCurrent(): Boolean = generation == probeGeneration && namespace == sessionsNamespace

        // Any non-cancellation failure becomes null, which moves on to the status fallback.
        val bridge: CCBridgeInfo? = try {
            api.getCCBridge(engine, context = workContext())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
        // An account change or a newer probe ran during the read, so this result is discarded.
        if (!isCurrent()) {
            return lastResult
        }
        // Bridge read succeeded: the server is reachable, the miss streak resets, and
        // applyBridgeFlag may still override the cloud flag. The sync badge and desktop presence
        // are derived from the resulting _bridgeOnline.
        if (bridge != null) {
            _bridgeInfo.value = bridge
            unreachableStreak = 0
            lastServerReachAt = System.currentTimeMillis()
            recordServerReachability(true)
            applyBridgeFlag(bridge.bridgeOnline, true)
            _sidebarSyncState.value = codexSidebarSyncState(_bridgeOnline.value, bridge.sessionListHealth)
            // Desktop presence takes the final online verdict together with the bridge's own
            // desktopAlive field.
            desktopPresenceStore.update(_bridgeOnline.value, bridge.desktopAlive)
            leaveFastConfirm()
            reconcileHeartbeat()
            return lastResult
        }

        // bridge 接口没拿到结果时，退回状态接口再确认一次。
        val status: CCBridgeStatusInfo? = try {
            // Same failure handling as the bridge read: any non-cancellation error becomes null.
            api.getCCStatusInfo(engine, workContext())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
        if (!isCurrent()) {
            return lastResult
        }
        // Status read succeeded; the same success steps run, using the status fields.
        if (status != null) {
            unreachableStreak = 0
            lastServerReachAt = System.currentTimeMillis()
            recordServerReachability(true)
            applyBridgeFlag(status.bridgeOnline, true)
            _sidebarSyncState.value = codexSidebarSyncState(_bridgeOnline.value, status.sessionListHealth)
            desktopPresenceStore.update(_bridgeOnline.value, status.desktopAlive)
            leaveFastConfirm()
            reconcileHeartbeat()
            return lastResult
        }

        // Neither read reached the server. Reachability is cleared and the streak grows; a third
        // miss in a row moves the heartbeat to 120 s through reconcileHeartbeat.
        recordServerReachability(false)
        unreachableStreak++
        val verdict = AgentBridgeChainPolicy.afterTransportMiss(
            _lastCloudOnline.value == true,
            _lastCloudOnline.value == false
        )
        // The policy gets two flags: whether the last cloud read said online, and whether it said
        // offline. When no cloud read has happened since the last reset, both are false. Only
        // CONFIRMED_OFFLINE records an offline cloud verdict and clears _bridgeOnline;
        // STILL_CHECKING leaves the flag as it was.
        when (verdict) {
            AgentBridgeChainPolicy.MissVerdict.KEEP_ONLINE -> {
                lastResult = BridgeProbeResult.ONLINE
                _bridgeOnline.value = true
            }
            AgentBridgeChainPolicy.MissVerdict.STILL_CHECKING -> {
                lastResult = BridgeProbeResult.UNREACHABLE
            }
            AgentBridgeChainPolicy.MissVerdict.CONFIRMED_OFFLINE -> {
                _lastCloudOnline.value = false
                lastResult = BridgeProbeResult.BRIDGE_OFFLINE
                _bridgeOnline.value = false
            }
        }
        // The first miss after a success enters fast-confirm mode; later misses leave the flag
        // set.
        if (!fastConfirm) {
            fastConfirm = true
            reconcileHeartbeat()
        }
        reconcileHeartbeat()
        return lastResult
    }

    /** Heartbeat cadence in ms: 30s normally, 120s once three or more probes in a row
     *  could not reach the server. */
    private fun heartbeatInterval(): Long =
        if (unreachableStreak >= 3) 120_000L else 30_000L

    /** Start the heartbeat loop, probing once per [heartbeatInterval].
     *  Re-runnable: calling it again restarts the loop with the right interval. */
    private fun startHeartbeat() {
        // The old loop is cancelled before a new one starts, so only one heartbeat runs.
        // heartbeatWeak records the cadence this loop was armed at.
        heartbeatJob?.cancel()
        heartbeatWeak = (heartbeatInterval() == 120_000L)
        heartbeatJob = viewModelScope.launch {
            // The first heartbeat probe waits a full interval, because init has already probed.
            // The interval is read again on every pass, so the next wait follows the current
            // streak.
            while (isActive) {
                val interval = heartbeatInterval()
                delay(interval)
                doProbe()
            }
        }
    }

    /** Restarts the heartbeat when the cadence it should run at differs from the current one. */
    private fun reconcileHeartbeat() {
        // Restarting cuts a pending wait short. For example, when the streak goes from 2 to 3
        // during a 30 s wait, the loop is re-armed to wait 120 s from now.
        val shouldWeak = heartbeatInterval() == 120_000L
        if (shouldWeak != heartbeatWeak) {
            heartbeatWeak = shouldWeak
            startHeartbeat() // re-arm at the new cadence
        }
    }

    /** Approve a takeover prompted by the backend conflict-check, then re-probe. */
    fun approveTakeover(toBridgeId: String) {
        // Failures of the switch call are absorbed by runCatching; the probe runs either way and
        // picks up the new bridge state.
        viewModelScope.launch {
            runCatching { api.switchCCBridge(toBridgeId, engine) }
            probe()
        }
    }

    /**
     * Cancelling the previous sequence collapses rapid triggers (network, foreground, entry) into
     * one probe schedule.
     */
    fun probeWithRetry() {
        retryJob?.cancel()
        retryJob = viewModelScope.launch {
            // 0 → 2s → 5s, stopping as soon as a probe comes back online.
            if (doProbe() == BridgeProbeResult.ONLINE) return@launch
            delay(2_000)
            if (doProbe() == BridgeProbeResult.ONLINE) return@launch
            delay(5_000)
            doProbe()
        }
    }

    /** True only if the last cloud read explicitly reported the bridge offline. */
    fun hop2ConfirmedOffline(): Boolean = _lastCloudOnline.value == false

    /** True if the bridge is not online and either no read has reached the server within the last
     *  60s or the last probe found the bridge offline or the server unreachable. */
    fun bridgeConfirmedOffline(): Boolean {
        // Example: bridge offline, last reach 40 s ago and lastResult ONLINE gives false. The same
        // case with the reach 70 s ago, or with lastResult UNREACHABLE, gives true.
        if (_bridgeOnline.value) return false
        val reachAt = lastServerReachAt
        return reachAt == null || System.currentTimeMillis() - reachAt >= 60_000L ||
            lastResult == BridgeProbeResult.BRIDGE_OFFLINE || lastResult == BridgeProbeResult.UNREACHABLE
    }

    /**
     * Apply the offline↔online verdict. Only cloud reads ([fromCloud]) update [_lastCloudOnline];
     * the final decision is made by [codexMacPathOnline].
     */
    internal fun applyBridgeFlag(online: Boolean, fromCloud: Boolean = false) {
        // Only cloud reads record their verdict. The final flag comes from codexMacPathOnline,
        // given the cloud flag, whether a session is live for this engine, and whether the mac
        // path failed.
        if (fromCloud) _lastCloudOnline.value = online
        if (codexMacPathOnline(
                online,
                agentDisplayMode.sessionLive(engine),
                agentDisplayMode.codexMacPathFailed())) {
            // An online verdict also leaves fast-confirm mode.
            lastResult = BridgeProbeResult.ONLINE
            _bridgeOnline.value = true
            leaveFastConfirm()
        } else {
            lastResult = BridgeProbeResult.BRIDGE_OFFLINE
            _bridgeOnline.value = false
        }
    }

    /** Called for a read that REACHED the server: invalidates any in-flight probe, resets
     *  the streak, starts the 60s blip buffer, applies the verdict, and re-checks the heartbeat
     *  cadence. */
    private fun noteServerReachable(bridgeOnline: Boolean) {
        // A catalog read just reached the server, so any in-flight probe is invalidated. An older
        // probe then cannot overwrite this fresher verdict.
        probeGeneration += 1
        unreachableStreak = 0
        lastServerReachAt = System.currentTimeMillis()
        recordServerReachability(true) // restart the 60s blip-buffer timer
        _lastCloudOnline.value = bridgeOnline
        applyBridgeFlag(bridgeOnline, fromCloud = true)
        reconcileHeartbeat()
    }

    /** Reachability buffer: a successful read turns the flag on and starts a 60s timer; the flag
     *  only goes back off if NO read succeeds within that timer. */
    private fun recordServerReachability(reached: Boolean) {
        // Each call cancels the previous expiry timer. A false call clears the flag at once; a
        // true call keeps it on for 60 s unless another success renews it.
        serverReachExpiry?.cancel()
        _probeReachedServer.value = reached
        if (!reached) return
        serverReachExpiry = viewModelScope.launch {
            delay(60_000L)
            _probeReachedServer.value = false
        }
    }

    private fun leaveFastConfirm() {
        fastConfirm = false
    }

    /**
     * Failures of the reject call are absorbed; the probe afterwards reflects whatever state the
     * server now has.
     */
    fun rejectTakeover(bridgeId: String) {
        viewModelScope.launch {
            runCatching { api.rejectCCBridge(bridgeId, engine) }
            probe()
        }
    }

    /**
     * Unbinds this engine's mode on the server, absorbing failures, then re-probes.
     */
    fun removeDevice() {
        viewModelScope.launch {
            runCatching { api.unbindMode(engine) }
            probe()
        }
    }

    /**
     * No retry runs while the preference is off or a check is in progress. The attempt number is
     * incremented before the UI flags are reset, so any older in-flight attempt becomes stale.
     */
    fun retryE2eInstallRegistration() {
        if (!e2eEnabled.value || _e2eInstallChecking.value) return
        val attempt = ++e2eInstallAttempt
        beginE2eInstallRegistration()
        viewModelScope.launch {
            prepareE2eInstall(attempt)
        }
    }

    /**
     * Puts the UI into "checking" with no ready or error flag, ahead of a registration call.
     */
    internal fun beginE2eInstallRegistration() {
        _e2eInstallReady.value = false
        _e2eInstallChecking.value = true
        _e2eInstallError.value = false
    }

    internal suspend fun prepareE2eInstall(attempt: Long) {
        // Publishes this device's key for the engine through the api; installed reports whether
        // that worked.
        val installed = e2eKeyStore.publishDeviceKey(api, engine)
        // Ignore results of superseded attempts
        if (!shouldApplyE2eRegistrationResult(e2eInstallAttempt, attempt, e2eEnabled.value)) {
            return
        }
        // Checking ends only when a current attempt's result is applied; stale attempts leave it
        // running.
        _e2eInstallReady.value = installed
        _e2eInstallError.value = !installed
        _e2eInstallChecking.value = false
    }

    /**
     * Adopts the cache first, so entering on a new account starts from a clean state. begin is
     * called only on the inactive-to-active transition, which keeps begin and end paired with
     * exit.
     */
    fun enter() {
        adoptCurrentAccountCache()
        val wasActive = _active.value
        _active.value = true
        agentDisplayMode.setCodex(true)
        if (!wasActive) {
            listSync.begin()
        }
        // entering refreshes the session list.
        refreshSessions(selectDefaultIfNone = true)
    }

    /**
     * end is called only if codex was active, matching the single begin in enter or init.
     */
    fun exit() {
        if (_active.value) listSync.end()
        _active.value = false
        agentDisplayMode.setCodex(false)
    }

    /**
     * Adoption runs synchronously before the launch, so a namespace reset is in place before the
     * coroutine reads.
     */
    fun refreshSessions(selectDefaultIfNone: Boolean = false, forceSync: Boolean = false) {
        adoptCurrentAccountCache()
        viewModelScope.launch {
            refreshSessionsAndWait(selectDefaultIfNone, forceSync)
        }
    }

    /**
     * Entry side of Codex history freshness. Runs a forced manual-depth refresh unless
     * the sidebar was verified within the last 30 seconds.
     */
    suspend fun revalidateSidebarOnEntry() {
        // Arguments are positional: default selection on, forced read, full depth, no manual
        // feedback. Example: verified 12 s ago means no read; 45 s ago means a forced read runs.
        adoptCurrentAccountCache()
        if (!_active.value || workContext() == null) return
        val last = lastVerifiedSidebarAtMs
        if (last != null && SystemClock.elapsedRealtime() - last < 30_000L) return
        runSessionRefresh(
            true,
            true,
            CodexSessionWindowPolicy.manualRefreshRequest(requestedPages()),
            false
        )
    }

    suspend fun refreshSessionsAndWait(
        selectDefaultIfNone: Boolean = false,
        forceSync: Boolean = false
    ): Boolean {
        // Only forced refreshes build a full-depth request. They also pass forceSync as
        // manualFeedback, so every forced refresh through this path shows the manual refresh
        // states.
        val request = if (forceSync) {
            CodexSessionWindowPolicy.manualRefreshRequest(CodexRequestedDepth.pages(workContext()?.cacheNamespace))
        } else null
        return runSessionRefresh(selectDefaultIfNone, forceSync, request, forceSync).success
    }

    /** Number of pages requested for the current work context's cache namespace. */
    private fun requestedPages(): Int = CodexRequestedDepth.pages(workContext()?.cacheNamespace)

    /** Requests the sessions before the current window; false when there is nothing earlier. */
    suspend fun loadEarlierSessions(): Boolean {
        // Returns false without any read when the policy finds nothing earlier to request.
        val request = CodexSessionWindowPolicy.loadEarlierRequest(_sessionWindow.value) ?: return false
        return runSessionRefresh(
            selectDefaultIfNone = false,
            forceSync = true,
            request = request,
            manualFeedback = false,
        ).success
    }

    /** Runs a search request through the shared session refresh. */
    suspend fun searchComputer(query: String): CodexRemoteSearchOutcome {
        // A query the policy rejects returns an unrefreshed outcome with no read made. Otherwise
        // lookedUpId is the first id the request asked to include.
        val request = CodexSessionWindowPolicy.searchRequest(_sessionWindow.value, query)
            ?: return CodexRemoteSearchOutcome(false)
        val result = runSessionRefresh(
            selectDefaultIfNone = false,
            forceSync = true,
            request = request,
            manualFeedback = false,
        )
        return CodexRemoteSearchOutcome(
            refreshed = result.success,
            includeResult = result.includeResult,
            lookedUpId = request.includeIds.firstOrNull(),
        )
    }

    /** Joins the running session refresh job or starts a new one. */
    private suspend fun runSessionRefresh(
        selectDefaultIfNone: Boolean,
        forceSync: Boolean,
        request: CodexSessionWindowRequest?,
        manualFeedback: Boolean,
        backgroundRenewal: Boolean = false,
    ): CodexSessionRefreshResult {
        // No running job: start one. A running job serves any non-forced caller. A forced caller
        // reuses a running forced job whose request covers its own; otherwise it waits for that
        // job and loops, giving up if the account changed meanwhile. A forced caller next to a
        // non-forced job starts a new job beside it.
        adoptCurrentAccountCache()
        val generation = statusAccountGeneration
        while (true) {
            val current = sessionRefreshJob?.takeUnless { it.isCompleted }
            if (current != null) {
                if (!forceSync) return current.await()
                if (sessionRefreshJobForce) {
                    // A request covered by the running job reuses its result; otherwise wait
                    // for that job to finish and try again.
                    if (sessionRefreshJobRequest.covers(request)) {
                        return if (manualFeedback && !sessionRefreshJobFeedback)
                            awaitWithManualFeedback(current) else current.await()
                    }
                    current.join()
                    if (generation != statusAccountGeneration) {
                        return CodexSessionRefreshResult(success = false)
                    }
                    continue
                }
            }
            val created = viewModelScope.async {
                performSessionRefresh(
                    selectDefaultIfNone,
                    forceSync,
                    request,
                    manualFeedback,
                    backgroundRenewal,
                )
            }
            sessionRefreshJob = created
            sessionRefreshJobForce = forceSync
            sessionRefreshJobRequest = request ?: CodexSessionWindowRequest()
            sessionRefreshJobFeedback = manualFeedback
            // The identity check means a finished older job cannot clear the fields that now
            // belong to a newer job, or to none after an account reset.
            created.invokeOnCompletion {
                if (sessionRefreshJob === created) {
                    sessionRefreshJob = null
                    sessionRefreshJobForce = false
                    sessionRefreshJobRequest = CodexSessionWindowRequest()
                    sessionRefreshJobFeedback = false
                    // Die Reloads hinter diesem Lauf werden zu genau einem neuen Refresh,
                    // gestartet erst nach dem Compare-and-clear.
                    if (pendingLiveReload) {
                        pendingLiveReload = false
                        reloadSessionsLive()
                    }
                }
            }
            return created.await()
        }
    }

    private fun admitCatalog(
        catalog: CodexSessionCatalog,
        readSeq: Long,
        renewalSource: CodexRenewalSource
    ): CatalogAdmission {
        val currentWindow = _sessionWindow.value
        // 早于最近一次变宽的乱序窄读一律丢弃，不覆盖 window/sessions。
        if (CodexSessionWindowPolicy.isStaleNarrowRead(
                readSeq,
                lastWideningSeq,
                catalog.sessionWindow?.pages,
                currentWindow?.pages
            )
        ) {
            return CatalogAdmission.Dropped
        }
        // Incoming rows are first put into display form; both Apply and Hold use this list.
        val incoming = catalog.sessions.codexSessionListForDisplay()
        return when (
            CodexSessionWindowPolicy.decideSnapshot(
                catalog.sessionWindow,
                requestedPages()
            )
        ) {
            CodexWindowSnapshotAction.Apply -> {
                // 只有实际应用了快照才重置 renewal 状态。
                windowRenewal = CodexRenewalState()
                // A missing window counts as zero pages. For example, a 3-page catalog over a
                // 2-page window, or over no window, raises the widening baseline to this readSeq.
                if ((catalog.sessionWindow?.pages ?: 0) > (currentWindow?.pages ?: 0)) {
                    // 基线只在页数变宽时抬高。
                    lastWideningSeq = readSeq
                }
                _sessions.value = incoming
                _sessionWindow.value = catalog.sessionWindow
                _windowHeld.value = false
                CatalogAdmission.Applied
            }

            CodexWindowSnapshotAction.Hold -> {
                // The window stays as it was; incoming rows are merged into the shown list and the
                // window is marked held.
                _sessions.value = CodexSessionWindowPolicy.mergeHeldRows(_sessions.value, incoming)
                _windowHeld.value = true
                // 有来源的续费读被保持时记为失败；否则到期即补排续费。
                val now = SystemClock.elapsedRealtime()
                // A held read that was itself a renewal counts as a failed renewal. A held plain
                // read only schedules a renewal when the policy says one is due.
                if (renewalSource != CodexRenewalSource.None) {
                    windowRenewal = CodexSessionWindowPolicy.afterRenewalFailure(
                        windowRenewal, renewalSource, now
                    )
                } else if (CodexSessionWindowPolicy.renewalDue(windowRenewal, now)) {
                    scheduleWindowRenewal()
                }
                CatalogAdmission.Held
            }
        }
    }

    /**
     * Waits on whatever refresh job is current. It loops because new jobs can start while it
     * joins. The finally block clears the flag even if the waiter is cancelled. The renewal runs
     * only if the work namespace captured up front is non-null and unchanged and the window is
     * still held.
     */
    private fun scheduleWindowRenewal() {
        if (windowRenewalScheduled) return
        windowRenewalScheduled = true
        val accountGeneration = workContext()?.cacheNamespace
        viewModelScope.launch(Dispatchers.Main) {
            // 先等在途刷新全部结束，再决定是否发起后台续费刷新。
            try {
                while (true) {
                    val job = sessionRefreshJob ?: break
                    if (job.isCompleted) break
                    job.join()
                }
            } finally {
                windowRenewalScheduled = false
            }
            // 命名空间未变且窗口仍被保持时才续费。
            if (accountGeneration != null
                && accountGeneration == workContext()?.cacheNamespace
                && _windowHeld.value
            ) {
                // backgroundRenewal lets performSessionRefresh mark this read as a Background
                // renewal when it covers the full depth.
                val nominal = CodexSessionWindowPolicy.manualRefreshRequest(requestedPages())
                if (nominal != null) {
                    runSessionRefresh(
                        selectDefaultIfNone = false,
                        forceSync = true,
                        request = nominal,
                        manualFeedback = false,
                        backgroundRenewal = true
                    )
                }
            }
        }
    }

    /**
     * Used when a forced caller that wants feedback joins a running job that shows none. Failures
     * of that job become an unsuccessful result.
     */
    private suspend fun awaitWithManualFeedback(
        existing: Deferred<CodexSessionRefreshResult>
    ): CodexSessionRefreshResult {
        // 账号代际变化后，旧请求不得改写新账号的手动刷新状态。
        val account = statusAccountGeneration
        val startNs = SystemClock.elapsedRealtime()
        _manualRefreshState.value = CodexManualRefreshState.Refreshing
        val result = try {
            existing.await()
        } catch (cause: CancellationException) {
            throw cause
        } catch (_: Exception) {
            CodexSessionRefreshResult(success = false)
        }
        // 同步状态至少显示最短时长后再给出结果。
        val remaining = SessionListRefreshPolicy.remainingSyncingMs(
            SystemClock.elapsedRealtime() - startNs
        )
        delay(remaining)
        if (account != statusAccountGeneration) {
            return CodexSessionRefreshResult(success = false)
        }
        _manualRefreshState.value = if (result.success) CodexManualRefreshState.Success
        else CodexManualRefreshState.Failed
        delay(1000)
        // After the one-second result display, the state returns to Idle only if no newer refresh
        // has set Refreshing meanwhile.
        if (account == statusAccountGeneration &&
            (_manualRefreshState.value == CodexManualRefreshState.Success ||
                _manualRefreshState.value == CodexManualRefreshState.Failed)
        ) {
            _manualRefreshState.value = CodexManualRefreshState.Idle
        }
        return result
    }

    private suspend fun performSessionRefresh(
        selectDefaultIfNone: Boolean,
        forceSync: Boolean,
        request: CodexSessionWindowRequest?,
        manualFeedback: Boolean,
        backgroundRenewal: Boolean,
    ): CodexSessionRefreshResult {
        // Account, generation and namespace are captured at the start. Later checks compare
        // against these to tell whether this read is still current.
        val sessionsNamespace = this.sessionsNamespace
        val statusAccountGeneration = this.statusAccountGeneration
        val cacheNamespace = workContext()?.cacheNamespace
        val requestedPages = requestedPages()
        // A forced read that covers the full requested depth counts as a window renewal
        val source = if (forceSync && requestedPages > 1 && (request?.pages ?: 0) >= requestedPages) {
            if (backgroundRenewal) CodexRenewalSource.Background else CodexRenewalSource.Manual
        } else {
            CodexRenewalSource.None
        }
        // Every read gets a fresh sequence number. A forced read also becomes the official
        // baseline, so older reads of any kind stop counting as current.
        val readSeq = catalogReadSeq + 1L
        catalogReadSeq = readSeq
        if (forceSync) {
            latestOfficialReadSeq = readSeq
        }
        _loading.value = true
        _sessionLoadError.value = null
        val startedAt = if (manualFeedback) SystemClock.elapsedRealtime() else 0L
        if (manualFeedback) {
            _manualRefreshState.value = CodexManualRefreshState.Refreshing
            _sidebarSyncState.value =
                if (_bridgeOnline.value) CodexSidebarSyncState.Syncing else CodexSidebarSyncState.Offline
        }
        // Turned false by the cached fallback or by a non-Applied admission. This flag becomes the
        // reported success.
        var authoritative = true

        // Results of a stale read (other account, or superseded by a newer forced read) are ignored
        fun isCurrentRead(): Boolean =
            sessionsNamespace == api.currentUserIdForStorage() &&
                statusAccountGeneration == this.statusAccountGeneration &&
                readSeq >= latestOfficialReadSeq

        try {
            val catalog: CodexSessionCatalog = try {
                if (forceSync) {
                    // Forced reads ask the server for a fresh catalog using the request;
                    // non-forced reads use the plain catalog call.
                    api.refreshCodexSessionCatalog(workContext(), request)
                } else {
                    api.getCodexSessionCatalog(context = workContext())
                }
            } catch (e: Exception) {
                if (e is CancellationException || !forceSync ||
                    e.message?.contains("work_bridge_changed") == true
                ) {
                    throw e
                }
                // Fall back to the cached catalog; the result is then not authoritative
                authoritative = false
                runCatching { api.getCodexSessionCatalog(true, workContext()) }.getOrNull() ?: throw e
            }

            // A superseded read returns unsuccessful without touching any state.
            if (!isCurrentRead()) {
                return CodexSessionRefreshResult(false)
            }
            val bridgeOnline = catalog.bridgeOnline
            if (forceSync) {
                // Only forced reads count as evidence of server reach. An offline verdict also
                // sets the badge and desktop presence right away, without waiting for the probe.
                noteServerReachable(bridgeOnline)
                if (!_bridgeOnline.value) {
                    _sidebarSyncState.value = CodexSidebarSyncState.Offline
                    desktopPresenceStore.update(false, null)
                }
            }
            val admission = admitCatalog(catalog, readSeq, source)
            val applied = admission == CatalogAdmission.Applied
            // Taken after admission, so the open-session lookups below see the list as it now
            // stands, whether applied or merged.
            val sessions = _sessions.value
            if (forceSync && !applied) {
                authoritative = false
            }
            // Only full-list reads stamp the verification time. Reads that target include ids, as
            // search does, do not.
            if (forceSync && authoritative && request?.includeIds.isNullOrEmpty()) {
                lastVerifiedSidebarAtMs = SystemClock.elapsedRealtime()
            }
            // Only a read that was applied, forced, authoritative and paged stores its depth for
            // this namespace.
            if (applied && forceSync && authoritative && request?.pages != null) {
                CodexRequestedDepth.remember(
                    cacheNamespace,
                    CodexSessionWindowPolicy.rememberedPages(CodexRequestedDepth.pages(cacheNamespace), request),
                )
            }

            // A pending open request wins if its key is in the list and the request can be
            // consumed. Otherwise, with default selection and nothing open, the current key is
            // opened. In every other case the open session is rebound. A request whose row is
            // missing stays pending.
            val openRequest = agentDisplayMode.openRequests.current("codex")
            val requested = openRequest?.let { pending -> sessions.firstOrNull { it.key == pending.key } }
            if (openRequest != null && requested != null && agentDisplayMode.openRequests.consume(openRequest)) {
                replaceOpenSession(requested)
            } else if (selectDefaultIfNone && _openSession.value == null) {
                val currentKey = agentDisplayMode.currentKey(engine).value
                if (currentKey != null) {
                    sessions.firstOrNull { it.key == currentKey }?.let { replaceOpenSession(it) }
                }
            } else {
                // Rebind the open session to its refreshed instance
                _openSession.value?.let { open ->
                    sessions.firstOrNull { it.key == open.key }?.let { replaceOpenSession(it) }
                }
            }

            // Forced reads end with a probe so the bridge state follows the fresh catalog.
            if (forceSync) {
                probe()
            }
            if (manualFeedback) {
                // The Refreshing state stays up for at least the policy's minimum. The result then
                // shows for one second before returning to Idle, unless a newer refresh changed
                // the state.
                delay(SessionListRefreshPolicy.remainingSyncingMs(SystemClock.elapsedRealtime() - startedAt))
                _manualRefreshState.value =
                    if (authoritative) CodexManualRefreshState.Success else CodexManualRefreshState.Failed
                delay(1000L)
                if (_manualRefreshState.value == CodexManualRefreshState.Success ||
                    _manualRefreshState.value == CodexManualRefreshState.Failed
                ) {
                    _manualRefreshState.value = CodexManualRefreshState.Idle
                }
            }
            val includeResult = catalog.includeResult.takeIf { forceSync && authoritative }
            return CodexSessionRefreshResult(authoritative, includeResult)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Errors from a superseded read are ignored.
            if (!isCurrentRead()) {
                return CodexSessionRefreshResult(false)
            }
            // The bridge-changed mark is refreshed by every current failure, so a different error
            // clears an earlier mark.
            val bridgeChanged = e.message?.contains("work_bridge_changed") == true
            workBridgeChanged = bridgeChanged
            _sessionLoadError.value = workLoadError(bridgeChanged)
            // A failed renewal read while the window is held advances the renewal bookkeeping,
            // just as a held renewal read does.
            if (_windowHeld.value && source != CodexRenewalSource.None) {
                windowRenewal = CodexSessionWindowPolicy.afterRenewalFailure(
                    windowRenewal,
                    source,
                    SystemClock.elapsedRealtime(),
                )
            }
            if (forceSync) {
                probe()
            }
            if (manualFeedback) {
                delay(SessionListRefreshPolicy.remainingSyncingMs(SystemClock.elapsedRealtime() - startedAt))
                _manualRefreshState.value = CodexManualRefreshState.Failed
                delay(1000L)
                if (_manualRefreshState.value == CodexManualRefreshState.Failed) {
                    _manualRefreshState.value = CodexManualRefreshState.Idle
                }
            }
            return CodexSessionRefreshResult(false)
        } finally {
            // Only the current read may lower the loading flag.
            if (isCurrentRead()) {
                _loading.value = false
            }
        }
    }

    /**
     * Cheap when neither the account nor the work namespace changed, which is why nearly every
     * entry point calls it first. Otherwise it bumps the generations, cancels the running refresh
     * and reloads every per-account value from the caches.
     */
    internal fun adoptCurrentAccountCache() {
        val accountNamespace = api.currentUserIdForStorage()
        val workspaceNamespace = workContext()?.cacheNamespace
        if (accountNamespace == sessionsNamespace && workspaceNamespace == workNamespace) return
        sessionsNamespace = accountNamespace
        workNamespace = workspaceNamespace
        statusAccountGeneration += 1
        lastVerifiedSidebarAtMs = null
        pendingLiveReload = false
        // Clearing the reference before the job finishes means its completion handler skips its
        // cleanup and any pending live reload.
        sessionRefreshJob?.cancel()
        sessionRefreshJob = null
        _manualRefreshState.value = CodexManualRefreshState.Idle
        // Invalidates in-flight probes, and recordServerReachability(false) drops the reachability
        // flag and its timer.
        probeGeneration += 1
        recordServerReachability(false)
        lastServerReachAt = null
        // The previous account's liveness/control output is not the new account's evidence.
        _bridgeInfo.value = null
        // A refresh already owned by another account must not leave the shared surface marked
        // loading for this one.
        _loading.value = false
        _sessions.value = api.cachedCCSessions(engine, workContext())?.first ?: emptyList()
        // The previous account's unsent rows must not surface as this account's notices.
        unsentReload?.cancel()
        _unsentNewSessions.value = emptyList()
        // The previous account's window must not bound this account's read: adopt this
        // account's cached window.
        _sessionWindow.value = api.cachedCodexSessionWindow(workContext())
        windowRenewal = CodexRenewalState()
        _windowHeld.value = false
        // A prior account's in-flight renewal must not supplement this account.
        lastWideningSeq = catalogReadSeq
        // Bridge state restarts as unknown: offline, no cloud verdict, UNREACHABLE, and an offline
        // badge until a fresh read arrives.
        _bridgeOnline.value = false
        _lastCloudOnline.value = null
        lastResult = BridgeProbeResult.UNREACHABLE
        _sidebarSyncState.value = CodexSidebarSyncState.Offline
        desktopPresenceStore.update(false, null)
        agentDisplayMode.markSessionGone(engine)
        // The open page belongs to the previous account.
        _openSession.value = null
        // Bumped even when nothing was open, so observers of the identity see the account switch.
        _openSessionIdentity.value += 1
    }

    /**
     * A sidebar refresh is a forced read without default selection.
     */
    fun refreshSidebar() = refreshSessions(forceSync = true)

    /**
     * While a forced job is active, the reload is only deferred. Otherwise it does one non-forced
     * read with its own sequence number. The result is admitted only if no other read started
     * meanwhile. Example: reloads numbered 5 and 6 overlap, so 5 finds catalogReadSeq at 6 and is
     * discarded.
     */
    internal fun reloadSessionsLive() {
        adoptCurrentAccountCache()
        // While a forced refresh runs, only mark the live reload as pending.
        if (sessionRefreshJobForce) sessionRefreshJob?.takeIf { it.isActive }?.let {
            pendingLiveReload = true
            return
        }
        val account = sessionsNamespace
        val generation = statusAccountGeneration
        val readSeq = ++catalogReadSeq
        viewModelScope.launch {
            try {
                val catalog = api.getCodexSessionCatalog(
                    context = workContext()
                )
                if (account == api.currentUserIdForStorage() && generation == statusAccountGeneration &&
                    readSeq == catalogReadSeq &&
                    admitCatalog(catalog, readSeq, CodexRenewalSource.None) != CatalogAdmission.Dropped
                ) _openSession.value?.let { open ->
                    _sessions.value.firstOrNull { it.key == open.key }?.let { replaceOpenSession(it) }
                }
            } catch (_: Throwable) {
                // A failed live read is ignored.
            }
        }
    }

    /** Attempt ids of the new page, only while a session is open. */
    internal fun openNewPageAttemptIds(): Set<String> =
        if (_openSession.value == null) emptySet() else CodexNewPageAttempts.ids

    /**
     * Reloads the unsent rows and reconciles them once per entry, or again while a row
     * is still creating. Does nothing while a reload runs or the app is not started.
     */
    fun reloadUnsentNewSessions(entering: Boolean = false) {
        // A new entry clears the reconciled mark so reconciliation runs again.
        if (entering) {
            // A new entry reconciles again.
            unsentReconciled = false
        }
        // Nothing runs while a reload is active or while the app is below STARTED.
        if (unsentReload?.isActive == true) return
        if (!ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return
        unsentReload = viewModelScope.launch {
            // The rows are computed with the attempt ids of any open new page.
            _unsentNewSessions.value = unsentStore.rows(openNewPageAttemptIds())
            val creatingPreservedRow = _unsentNewSessions.value.any {
                it.phase == CodexUnsentNewSession.Phase.Creating
            }
            // Reconciliation runs once per entry, and again on each reload while a row is still
            // creating.
            if (unsentReconciled && !creatingPreservedRow) return@launch
            unsentReconciled = true
            // When reconciliation changed anything, the rows are re-read and a forced sidebar read
            // picks up the result.
            val mutated = unsentStore.reconcile { openNewPageAttemptIds() }
            if (mutated) {
                // Show the changed rows and refresh the sidebar.
                _unsentNewSessions.value = unsentStore.rows(openNewPageAttemptIds())
                refreshSessions(forceSync = true)
            }
        }
    }

    /**
     * Reopens the unsent row's directory as a new page that restores the row's attempt.
     */
    fun openUnsentNewSession(unsent: CodexUnsentNewSession) {
        // A tap while its page is already open does nothing.
        if (unsent.id in openNewPageAttemptIds()) return
        openNewSession(unsent.cwd, restoringAttempt = unsent.id)
    }

    /**
     * Records the session as current in the shared display mode; the init collector on currentKey
     * answers a key change with a refresh while active.
     */
    fun openSession(session: CCSession) {
        agentDisplayMode.setCurrentSession(engine, session.key, session.cwd)
        replaceOpenSession(session)
    }

    fun currentControlDeviceId(): String? = api.currentControlDeviceId()

    fun controlDeviceDisplayName(deviceId: String?): String? =
        api.controlDeviceDisplayName(deviceId)

    /** Renames a session and publishes the updated session on success. */
    suspend fun renameSession(
        session: CCSession,
        title: String,
    ): Result<CCSession> {
        // On success the updated session replaces its row and the list sync hears of the local
        // change; failures are only returned.
        return runCatching { api.renameCodexSession(session, title) }.onSuccess { updated ->
            publishUpdatedSession(updated)
            listSync.notifyLocalChange()
        }
    }

    /**
     * Applies a sidebar action to a session and publishes the updated session on success.
     */
    suspend fun mutateSession(
        session: CCSession,
        action: CodexSidebarAction,
    ): Result<CCSession> {
        // Same success path as renameSession, for a sidebar action.
        return runCatching { api.mutateCodexSession(session, action) }.onSuccess { updated ->
            publishUpdatedSession(updated)
            listSync.notifyLocalChange()
        }
    }

    /** Reflect an updated session in the session list and, if it is open, in the open session. */
    private fun publishUpdatedSession(updated: CCSession) {
        // Only rows already in the list are replaced; an updated session with an unlisted key is
        // not added.
        _sessions.value = _sessions.value.map { existing ->
            if (existing.key == updated.key) updated else existing
        }
        if (_openSession.value?.key == updated.key) replaceOpenSession(updated)
    }

    /**
     * Opens a `state="new"` pseudo-session for [cwd] in the current work context. Does nothing
     * while the work bridge has changed or when there is no work context.
     */
    fun openNewSession(
        cwd: String,
        forInstall: Boolean = false,
        restoringAttempt: String? = null,
    ) {
        // With no work context, no page opens. The attempt is opened only after both checks pass.
        if (workBridgeChanged) return
        val ctx = workContext() ?: return
        CodexNewPageAttempts.open(restoringAttempt)
        // Outside the install path, a pending Codex auto-send is dropped.
        if (!forInstall) {
            val currentAutoSend = agentDisplayMode.pendingAutoSend.value
            if (currentAutoSend?.engine == "codex")
                agentDisplayMode.consumeAutoSend()
        }
        agentDisplayMode.beginCodexDraft(cwd)
        // The current session is marked gone and the identity is bumped even if a new page was
        // already open; replaceOpenSession only bumps on a key change.
        agentDisplayMode.markSessionGone(engine)
        _openSessionIdentity.value++
        // Display the last path segment of cwd, or cwd itself when that segment is empty.
        val name = cwd.substringAfterLast('/').ifEmpty { cwd }
        // The pseudo-key "new" matches no listed row, so refresh rebinding leaves this page alone
        // until another session replaces it.
        _openSession.value = CCSession(
            key = "new",
            displayName = name,
            status = "idle",
            cwd = cwd,
            projectPath = cwd,
            totalMessages = 0,
            updatedAt = null,
            sourceDeviceId = ctx.workDeviceId,
        )
    }

    /**
     * Publish [session] as the open session. A session with a different key bumps the
     * open-session identity and clears the current new-page attempt.
     */
    internal fun replaceOpenSession(session: CCSession) {
        // Opening a different key clears the new-page attempt. openNewPageAttemptIds then stops
        // reporting it once a real session is open.
        if (_openSession.value?.key != session.key) {
            _openSessionIdentity.value++
            CodexNewPageAttempts.open(null)
        }
        _openSession.value = session
    }

    /**
     * Stops the heartbeat and retry loops and removes the process observer that init added on the
     * main thread.
     */
    override fun onCleared() {
        heartbeatJob?.cancel()
        retryJob?.cancel()
        ProcessLifecycleOwner.get().lifecycle.removeObserver(foregroundObserver)
        super.onCleared()
    }
}
