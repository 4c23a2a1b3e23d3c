package com.belmevo.app.ui.codex

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.QuanemexCloudApp
import com.belmevo.app.data.local.AgentRailRoster
import com.belmevo.app.data.local.AgentWorkDeviceStore
import com.belmevo.app.data.model.AgentWorkContext
import com.belmevo.app.data.model.CCBridgeInfo
import com.belmevo.app.data.model.CCBridgeStatusInfo
import com.belmevo.app.data.model.CCSession
import com.belmevo.app.data.model.CodexSessionWindow
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.ui.cc.workLoadError
import com.belmevo.app.ui.components.AgentBridgeChainPolicy
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

class CodexConnectionViewModel(application: Application) : ViewModel() {

    companion object {
        private const val ENGINE = "codex"
    }

    private val api = (application as QuanemexCloudApp).createCCAPI()
    private val engine = ENGINE
    private val codexAccountSessionScope = CodexAccountSessionScope(application)
    private val desktopPresenceStore = CodexDesktopPresenceStore(application)

    private var workBridgeChanged = false
    private val _sessionLoadError =
        MutableStateFlow<String?>(null)
    val sessionLoadError: StateFlow<String?> = _sessionLoadError.asStateFlow()

    fun retryWorkConnection() {
        viewModelScope.launch {
            try {
                api.refreshWorkConnections()
                workBridgeChanged = false
                refreshSessions(force = true)
                probe()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _sessionLoadError.value = workLoadError(false)
            }
        }
    }

    /**
     * A device is needed when there is no context for this engine, or after the bridge changed and
     * no retry or selection has cleared the flag.
     */
    fun needsWorkDevice(): Boolean = workContext() == null || workBridgeChanged

    val workSelection: StateFlow<AgentWorkDeviceStore.Selection> = api.workDevices
        .selectionFlow(ENGINE)
        .stateIn(viewModelScope, SharingStarted.Eagerly, api.workDevices.selection(ENGINE))
    val workRoster: StateFlow<AgentRailRoster> = api.workDevices
        .rosterFlow(ENGINE)
        .stateIn(viewModelScope, SharingStarted.Eagerly, api.workDevices.roster(ENGINE))

    fun workContext(): AgentWorkContext? = api.workDevices.context(ENGINE)

    /** 列出当前工作设备上的目录；工作设备在请求期间变化时以取消结束。 */
    suspend fun listWorkDirectory(path: String, context: AgentWorkContext): QuanemexCloudAPI.CCDirListing {
        // The ticket is taken before the first check so that a device switch during the request is
        // caught afterwards, either by the ticket or by the changed context.
        val ticket = api.workDevices.ticket()
        if (context != workContext()) {
            throw CancellationException()
        }
        val listing = api.ccListDir(path, ENGINE, context.workDeviceId)
        // Checked again after the call: a listing from a device that is no longer selected ends in
        // cancellation and is never returned.
        if (!api.workDevices.current(ticket) || context != workContext()) {
            throw CancellationException()
        }
        return listing
    }

    fun selectWorkDevice(context: AgentWorkContext) {
        // Nothing is reset unless the engine matches and select accepts the context. The account
        // cache is adopted before sessions are refreshed and probed.
        if (context.engine == ENGINE && api.workDevices.select(context)) {
            workBridgeChanged = false
            _sessionLoadError.value = null
            adoptCurrentAccountCache()
            refreshSessions(force = true)
            probe()
        }
    }

    val active: StateFlow<Boolean> = codexAccountSessionScope.activeFlow.stateIn(
        viewModelScope,
        SharingStarted.Eagerly,
        true
    )
    private var sessionsNamespace: String = codexAccountSessionScope.namespaceKey()

    // MARK: - Probe 状态机

    private val _bridgeOnline =
        MutableStateFlow(false)
    val bridgeOnline: StateFlow<Boolean> = _bridgeOnline.asStateFlow()

    /** 云端这条 Codex 工作链的最近确认。 */
    private val _lastCloudOnline =
        MutableStateFlow<Boolean?>(null)
    val lastCloudOnline: StateFlow<Boolean?> = _lastCloudOnline.asStateFlow()

    /** 最近一次检测是否真到了 Quanemex 云端。 */
    val probeReachedServer: StateFlow<Boolean> = codexAccountSessionScope
        .namespaced(0L) { "probe-reached:" + codexAccountSessionScope.namespaceKey() }
        .stateIn(viewModelScope, SharingStarted.Eagerly, 0L)
        .map { it > 0L }
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /** 桌面端在线：bridge 可达且 desktop_status 仍在线。 */
    val desktopAlive: StateFlow<Boolean> = combine(bridgeOnline, desktopPresenceStore.alive) { online, alive ->
        online && alive
    }.stateIn(viewModelScope, SharingStarted.Eagerly, false)
    private val _bridgeInfo =
        MutableStateFlow(CCBridgeInfo("?", emptyList(), emptyList()))
    val bridgeInfo: StateFlow<CCBridgeInfo> = _bridgeInfo.asStateFlow()

    private val _sidebarSyncState =
        MutableStateFlow(CodexSidebarSyncState())
    val sidebarSyncState: StateFlow<CodexSidebarSyncState> = _sidebarSyncState.asStateFlow()

    private val _manualRefreshState =
        MutableStateFlow(CodexManualRefreshState())
    val manualRefreshState: StateFlow<CodexManualRefreshState> = _manualRefreshState.asStateFlow()

    private val _sessions =
        MutableStateFlow<List<CCSession>>(emptyList())
    val sessions: StateFlow<List<CCSession>> = _sessions.asStateFlow()
    val sessionWindow: StateFlow<CodexSessionWindow> = codexAccountSessionScope.windowNamespacedStateFlow()

    val windowHeld: StateFlow<Boolean> = codexAccountSessionScope.namespacedAtomicValueFlow()

    /** 当前正在显示的会话。 */
    val openSession: StateFlow<CCSession> = codexAccountSessionScope.openFlow.stateIn(
        viewModelScope,
        SharingStarted.Eagerly,
        CCSession(id = "", title = "", updatedAt = java.util.Date(0), messages = emptyList())
    )
    val openSessionIdentity: StateFlow<Long> = codexAccountSessionScope.openIdentityFlow

    private val _loading =
        MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()
    /**
     * Counts as enabled when it is either requested or already installed.
     */
    val e2eEnabled: StateFlow<Boolean> =
        combine(
            api.getRequestE2EStatus(ENGINE),
            api.getRequestE2EInstalledStatus(ENGINE)
        ) { enabled, installed -> enabled || installed }
            .stateIn(viewModelScope, SharingStarted.Eagerly, false)
    val e2eInstallReady: StateFlow<Boolean> = api.getRequestE2EVerifiedStatus(ENGINE)
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)
    private val _e2eInstallChecking =
        MutableStateFlow(false)
    val e2eInstallChecking: StateFlow<Boolean> = _e2eInstallChecking.asStateFlow()
    private val _e2eInstallError =
        MutableStateFlow(false)
    val e2eInstallError: StateFlow<Boolean> = _e2eInstallError.asStateFlow()

    /** 一次 probe 的结果。 */
    private enum class BridgeProbeResult { ONLINE, BRIDGE_OFFLINE, UNREACHABLE }

    /**
     * Starts as unreachable, so a stale first probe reports unreachable.
     */
    private var lastResult = BridgeProbeResult.UNREACHABLE

    /** 连续未抵达服务器的 probe 次数。 */
    private var unreachableStreak = 0

    /** 最近一次抵达服务器的时间（毫秒）。 */
    private var lastServerReachAt: Long? =
        0L

    /** 防止过期的 probe 改写当前状态。 */
    private var probeGeneration = 0L

    /** 当前是否处在快速确认档。 */
    private var fastConfirm = false

    fun probe() {
        viewModelScope.launch {
            doProbe()
        }
    }

    /**
     * Each call takes a new generation and records the account namespace. A result that arrives
     * after a newer probe or an account change is dropped, and the previous lastResult is returned
     * unchanged.
     */
    private suspend fun doProbe(): BridgeProbeResult {
        adoptCurrentAccountCache()
        val namespace = sessionsNamespace
        val generation = probeGeneration + 1L
        probeGeneration = generation

        // 账号或更新的 probe 已经接手时，这次结果不再生效。
        fun isCurrent(): Boolean = generation == probeGeneration && namespace == sessionsNamespace

        // Any failure other than cancellation becomes null, which sends the probe on to the status
        // endpoint.
        val bridge: CCBridgeInfo? = try {
            api.getCCBridge(engine, context = workContext())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
        // A stale probe writes no state at all, so a slow answer for an old device or account
        // cannot overwrite a newer one.
        if (!isCurrent()) {
            return lastResult
        }
        if (bridge != null) {
            _bridgeInfo.value = bridge
            unreachableStreak = 0
            lastServerReachAt = System.currentTimeMillis()
            recordServerReachability(true)
            applyBridgeFlag(bridge.bridgeOnline, true)
            _sidebarSyncState.value = codexSidebarSyncState(_bridgeOnline.value, bridge.sessionListHealth)
            desktopPresenceStore.update(_bridgeOnline.value, bridge.desktopAlive)
            leaveFastConfirm()
            reconcileHeartbeat()
            return lastResult
        }

        // bridge 接口没拿到结果时，退回状态接口再确认一次。
        val status: CCBridgeStatusInfo? = try {
            api.getCCStatusInfo(engine, workContext())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
        if (!isCurrent()) {
            return lastResult
        }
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

        // Both endpoints failed. The verdict depends only on the last cloud confirmation: true,
        // false or still unknown (null).
        recordServerReachability(false)
        unreachableStreak++
        val verdict = AgentBridgeChainPolicy.afterTransportMiss(
            _lastCloudOnline.value == true,
            _lastCloudOnline.value == false
        )
        when (verdict) {
            // A chain last confirmed online stays shown as online after a single transport miss.
            // lastCloudOnline is not changed here.
            AgentBridgeChainPolicy.MissVerdict.KEEP_ONLINE -> {
                lastResult = BridgeProbeResult.ONLINE
                _bridgeOnline.value = true
            }
            AgentBridgeChainPolicy.MissVerdict.STILL_CHECKING -> {
                lastResult = BridgeProbeResult.UNREACHABLE
            }
            // Only a confirmed offline verdict overwrites the cloud confirmation with false.
            AgentBridgeChainPolicy.MissVerdict.CONFIRMED_OFFLINE -> {
                _lastCloudOnline.value = false
                lastResult = BridgeProbeResult.BRIDGE_OFFLINE
                _bridgeOnline.value = false
            }
        }
        // The first miss in a row switches to the fast confirm tier. Any later success leaves it
        // again through leaveFastConfirm.
        if (!fastConfirm) {
            fastConfirm = true
            reconcileHeartbeat()
        }
        reconcileHeartbeat()
        return lastResult
    }

}
