package com.belmevo.app.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.accessory.AccessoryMetadataCollision
import com.belmevo.app.accessory.AccessoryRecord
import com.belmevo.app.accessory.AccessoryStatusSnapshot
import com.belmevo.app.accessory.DiscoveredAccessory
import com.belmevo.app.accessory.QuanemexAccessoryManager
import com.belmevo.app.ble.BleBindingStatus
import com.belmevo.app.ble.BleConnectionPurpose
import com.belmevo.app.ble.BleConnectionState
import com.belmevo.app.ble.BleManager
import com.belmevo.app.ble.DeviceFeedback
import com.belmevo.app.ble.DiscoveredDevice
import com.belmevo.app.ble.FirmwareUpdateManager
import com.belmevo.app.ble.FirmwareUpdateUiState
import com.belmevo.app.connection.ConnectionGate
import com.belmevo.app.data.crypto.E2EAccountCoordinator
import com.belmevo.app.data.crypto.E2EKeyStore
import com.belmevo.app.data.local.AccountIsolationPurge
import com.belmevo.app.data.local.AccountVoiceVault
import com.belmevo.app.data.local.AgentWorkDeviceStore
import com.belmevo.app.data.local.ChatMessageDao
import com.belmevo.app.data.local.DictionaryStore
import com.belmevo.app.data.local.PreferencesManager
import com.belmevo.app.data.model.ControlDevicePreference
import com.belmevo.app.data.model.DeviceInfo
import com.belmevo.app.data.model.LoginDevice
import com.belmevo.app.data.model.LoginDevicesResponse
import com.belmevo.app.data.model.PendingUnbind
import com.belmevo.app.data.remote.ComputerLinkHttpError
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.data.remote.StoredAccount
import com.belmevo.app.data.remote.SupabaseAuth
import com.belmevo.app.data.subscription.AccountSubscriptionState
import com.belmevo.app.data.subscription.SubscriptionAccount
import com.belmevo.app.data.subscription.SubscriptionRepository
import com.belmevo.app.ui.cc.AgentDisplayMode
import com.belmevo.app.ui.cc.CcEntryBus
import com.belmevo.app.ui.cc.CcPresenceStore
import com.belmevo.app.ui.chat.ChatTextScale
import com.belmevo.app.ui.codex.CodexDesktopPresenceStore
import com.belmevo.app.ui.codex.CodexEntryBus
import com.belmevo.app.ui.cursor.CursorSessionStore
import com.belmevo.app.util.L10n
import com.belmevo.app.websocket.ConnectionState
import com.belmevo.app.websocket.UnifiedWSManager
import dagger.hilt.android.lifecycle.HiltViewModel
import java.time.Instant
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

// 设置页的 ViewModel：持有连接、设备、配件、订阅、接管等状态。
/**
 * Screen state for Settings. Most public flows forward a manager's own flow unchanged. State this
 * class owns lives in private mutable flows exposed read-only, so only this class can write them.
 * Property initializers and the several init blocks run in source order, so each init block sees
 * only the properties declared above it.
 */
@HiltViewModel
class SettingsViewModel @Inject constructor(
    private val ccPresence: CcPresenceStore,
    internal val auth: SupabaseAuth,
    internal val api: QuanemexCloudAPI,
    private val prefs: PreferencesManager,
    private val wsManager: UnifiedWSManager,
    private val chatMessageDao: ChatMessageDao,
    private val bleManager: BleManager,
    private val firmwareManager: FirmwareUpdateManager,
    private val accessoryManager: QuanemexAccessoryManager,
    private val ccEntryBus: CcEntryBus,
    private val codexEntryBus: CodexEntryBus,
    private val agentDisplayMode: AgentDisplayMode,
    private val codexDesktopPresence: CodexDesktopPresenceStore,
    private val e2eKeyStore: E2EKeyStore,
    internal val e2eCoordinator: E2EAccountCoordinator,
    private val cursorSessionStore: CursorSessionStore,
    internal val voiceVault: AccountVoiceVault,
    private val accountIsolation: AccountIsolationPurge,
    private val subscriptions: SubscriptionRepository,
    internal val connectionGate: ConnectionGate,
    private val dictionary: DictionaryStore,
    private val deviceFeedback: DeviceFeedback,
    internal val lastKnown: SettingsLastKnownCache,
) : ViewModel() {
    /**
     * 50_000 / 3_000 ≈ 16.7, so about 16 full takeover poll periods fit inside the takeover
     * timeout.
     */
    private companion object {
        /**
         * 3000L ms is 3 s.
         */
        const val STATUS_SUCCESS_VISIBLE_MS = 3000L
        // 接管提交后等待结果的总超时。
        const val TAKEOVER_TIMEOUT_MS = 50_000L
        // 接管提交后的轮询周期。
        const val TAKEOVER_POLL_MS = 3_000L
        private const val TAG = "Settings"
    }

    // Plain fields come first: the init blocks below may already touch them.
    // Codex bridge probe state.
    // - bridgeProbeGeneration: tag checked by running probe retries; once it changes, they stop.
    // - codexProbeRequest: latest-request-wins barrier. Each probe takes a new token, and a
    //   response is applied only while its token is still current; stale retries are discarded.
    // - codexProbeExpiry: job armed after a probe reaches the server, cancelled by the next
    //   probe result.
    internal var bridgeProbeGeneration = 0L
    private var codexProbeExpiry: Job? = null
    private var codexProbeRequest = 0L

    // Single-flight guard: at most one account-stats fetch in flight.
    private var statsJob: Job? = null

    // Wall-clock time (ms) of the last successful account-stats load, or 0
    // if none this session.
    private var lastStatsOkAtMs: Long = 0L

    // Captured by each fetch: a fetch cannot write results once the epoch
    // has changed.
    private var accountEpoch: Long = 0L

    private var devicesJob: Job? = null
    private var activityGeneration = 0
    internal var loginDevicesOwner: SubscriptionAccount? = null
    internal var computerLinkGeneration = 0

    // Guards the first `refreshPendingUnbinds()` call from treating a pre-existing
    // pending entry as a "just vanished" restore.
    private var pendingUnbindsLoadedOnce = false

    internal var e2eBridgeRegistrationJob: Job? = null


    // Auth state
    val isLoggedIn: StateFlow<Boolean> = auth.isLoggedInFlow()

    // Preferences
    val dictionaryWords: StateFlow<List<String>> = dictionary.words
    val connectionMode: StateFlow<String?> = prefs.connectionModeState
    /**
     * Lazily starts reading prefs on the first collector and keeps reading until viewModelScope
     * ends. Until the stored value arrives, collectors see "en".
     */
    val language: StateFlow<String?> = prefs.language
        .stateIn(viewModelScope, SharingStarted.Lazily, "en")
    /**
     * Collectors see "standard" until the stored value arrives. Sharing lasts for the life of
     * viewModelScope.
     */
    val textScale: StateFlow<String?> = prefs.textScale
        .stateIn(viewModelScope, SharingStarted.Lazily, "standard")
    /**
     * Reads as false until the stored value arrives, so developer options stay hidden during that
     * window.
     */
    val developerMode: StateFlow<Boolean?> = prefs.developerMode
        .stateIn(viewModelScope, SharingStarted.Lazily, false)
    val e2eEnabled: StateFlow<Boolean?> = prefs.e2eEnabledState
    internal val _e2eBridgeUpgradeReady = MutableStateFlow(false)
    /**
     * Only this class sets the ready flag. Screens observe it through this read-only view.
     */
    val e2eBridgeUpgradeReady: StateFlow<Boolean> = _e2eBridgeUpgradeReady.asStateFlow()
    internal val _e2eBridgeUpgradeChecking = MutableStateFlow(false)
    val e2eBridgeUpgradeChecking: StateFlow<Boolean> = _e2eBridgeUpgradeChecking.asStateFlow()

    // WebSocket / connection
    val wsConnectionState: StateFlow<ConnectionState> = wsManager.connectionState
    val reconnectAttempt: StateFlow<Int> = wsManager.reconnectAttempt
    val activatedModes: StateFlow<Set<String>> = wsManager.activatedModes
    val availableModes: StateFlow<Set<String>> = wsManager.availableModes
    /** The connection mode the server confirmed. */
    val confirmedMode: StateFlow<String> = wsManager.confirmedConnectionMode
    val pluginConnected: StateFlow<Boolean> = wsManager.pluginConnected
    val isReadOnly: StateFlow<Boolean> = wsManager.isReadOnly

    val ccBridgeOnline: StateFlow<Boolean?> = ccPresence.bridgeOnline
    /** The last presence answer the cloud gave for the CC bridge. */
    val ccLastCloudOnline: StateFlow<Boolean?> = ccPresence.lastAnswer
    val ccProbeReachedServer: StateFlow<Boolean> = ccPresence.probeReachedServer
    // Account the bridge probes belong to; follows the signed-in user.
    internal var bridgeProbeAccount: String? = auth.currentUserId
    internal val _codexProbeReachedServer = MutableStateFlow(false)
    val codexProbeReachedServer: StateFlow<Boolean> = _codexProbeReachedServer.asStateFlow()
    private val _codexLastCloudOnline = MutableStateFlow<Boolean?>(null)
    val codexLastCloudOnline: StateFlow<Boolean?> = _codexLastCloudOnline.asStateFlow()

    // Codex bridge presence.
    private val _codexBridgeOnline = MutableStateFlow(false)
    val codexBridgeOnline: StateFlow<Boolean> = _codexBridgeOnline.asStateFlow()

    /** Codex desktop liveness, forwarded from the presence store. */
    val codexDesktopAlive: StateFlow<Boolean?> = codexDesktopPresence.desktopAlive

    // cc-bridge bound state.
    private val _ccBridgeBound = MutableStateFlow(false)
    val ccBridgeBound: StateFlow<Boolean> = _ccBridgeBound.asStateFlow()
    private val _codexBridgeBound = MutableStateFlow(false)
    /** Codex bridge bind state, kept apart from [ccBridgeBound]. */
    val codexBridgeBound: StateFlow<Boolean> = _codexBridgeBound.asStateFlow()

    init {
        viewModelScope.launch {
            // The field is seeded from currentUserId where it is declared, so it holds an account
            // before this collector delivers anything. Any later account that differs from it,
            // including null on sign-out, clears the probe evidence and records the new account.
            auth.currentUserIdFlow.collect(BridgeProbeAccountCollector(this@SettingsViewModel))
        }
    }

    // Agent display mode.
    val agentMode = agentDisplayMode.mode

    // BLE state
    val bleState: StateFlow<BleConnectionState?> = bleManager.connectionState
    val bleBattery: StateFlow<Int?> = bleManager.batteryPercent
    val bleRssi: StateFlow<Int?> = bleManager.rssi
    val bleDeviceName: StateFlow<String?> = bleManager.deviceName
    val bleFirmware: StateFlow<String?> = bleManager.firmwareVersion
    val firmwareUpdate: StateFlow<FirmwareUpdateUiState> = firmwareManager.state
    val discoveredDevices: StateFlow<List<DiscoveredDevice>> = bleManager.discoveredDevices
    val isDiscovering: StateFlow<Boolean> = bleManager.isDiscovering

    /** Binding status reported by the connected device. */
    val bleBindingStatus: StateFlow<BleBindingStatus?> = bleManager.bindingStatus

    // Quanemex accessory enrollment.
    val accessories: StateFlow<List<AccessoryRecord>> = accessoryManager.accessories
    val discoveredAccessories: StateFlow<List<DiscoveredAccessory>> = accessoryManager.discovered
    val selectedAccessoryAddress: StateFlow<String?> = accessoryManager.selectedAddress
    val isAccessoryDiscovering: StateFlow<Boolean> = accessoryManager.isDiscovering
    val accessoryEnrollmentError: StateFlow<String?> = accessoryManager.enrollmentError
    val accessoryStatuses: StateFlow<List<AccessoryStatusSnapshot>> = accessoryManager.statuses
    val accessoryMetadataCollision: StateFlow<AccessoryMetadataCollision?> =
        accessoryManager.metadataCollision

    /** Hardware id of the ring this install holds. */
    val heldHardwareId = bleManager.hardwareIdFlow

    // Ring takeover state.
    val takenOverNotice = bleManager.takenOverNotice
    val foreignHardwareEncountered = bleManager.foreignHardwareEncountered
    private val _takeoverInProgress = MutableStateFlow<String?>(null)
    val takeoverInProgress = _takeoverInProgress.asStateFlow()
    /**
     * With replay 0, a failure emitted while nothing collects is lost and is never shown later.
     * One buffer slot with DROP_OLDEST means emitting never suspends, and a burst keeps only the
     * newest undelivered message.
     */
    private val _takeoverFailed = MutableSharedFlow<String>(
        replay = 0, extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val takeoverFailed: SharedFlow<String> = _takeoverFailed.asSharedFlow()

    // Subscription
    val subscriptionState = subscriptions.state

    // The account's numbers; null until loaded.
    private val _accountStats = MutableStateFlow<QuanemexCloudAPI.AccountStats?>(null)
    val accountStats: StateFlow<QuanemexCloudAPI.AccountStats?> = _accountStats.asStateFlow()

    /** True when the account stats fetch failed. */
    private val _accountStatsFailed = MutableStateFlow(false)
    val accountStatsFailed: StateFlow<Boolean> = _accountStatsFailed.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    internal val _statusMessage = MutableStateFlow<String?>(null)
    val statusMessage: StateFlow<String?> = _statusMessage.asStateFlow()

    // Devices
    private val _devices = MutableStateFlow<List<DeviceInfo>>(emptyList())
    val devices: StateFlow<List<DeviceInfo>> = _devices.asStateFlow()

    private val _devicesLoading = MutableStateFlow(false)
    val devicesLoading: StateFlow<Boolean> = _devicesLoading.asStateFlow()

    // Whether /devices has been fetched (separate from "currently loading").
    private val _devicesFetched = MutableStateFlow(false)
    val devicesFetched: StateFlow<Boolean> = _devicesFetched.asStateFlow()

    init {
        // Account switches only; the current account is restored below.
        viewModelScope.launch {
            // drop(1) skips the first value the flow delivers. When that first value is the
            // account already signed in, the later init block restores it synchronously, so this
            // collector reloads only on later switches and the current account is not restored
            // twice.
            auth.currentUserIdFlow.drop(1).collect(AccountChangeCollector(this@SettingsViewModel))
        }
    }

    internal val _loginDevices = MutableStateFlow<List<LoginDevice>>(emptyList())
    val loginDevices: StateFlow<List<LoginDevice>> = _loginDevices.asStateFlow()

    val workSelection = api.workDevices.state

    internal val _loginDevicesLoading = MutableStateFlow(false)
    val loginDevicesLoading: StateFlow<Boolean> = _loginDevicesLoading.asStateFlow()

    /** Error from the last login-devices fetch, kept apart from an empty list. */
    internal val _loginDevicesError = MutableStateFlow<String?>(null)
    val loginDevicesError: StateFlow<String?> = _loginDevicesError.asStateFlow()

    /** Whether a /login-devices fetch has succeeded. */
    internal val _loginDevicesHasSuccessfulLoad = MutableStateFlow(false)
    val loginDevicesHasSuccessfulLoad: StateFlow<Boolean> = _loginDevicesHasSuccessfulLoad.asStateFlow()

    /** The server's control device preference for the signed-in user. */
    internal val _controlDevicePreference = MutableStateFlow<ControlDevicePreference?>(null)
    val controlDevicePreference: StateFlow<ControlDevicePreference?> = _controlDevicePreference.asStateFlow()

    /** `stableDeviceId` of the row a switch is in flight for. */
    internal val _controlSwitchInProgress = MutableStateFlow<String?>(null)
    val controlSwitchInProgress: StateFlow<String?> = _controlSwitchInProgress.asStateFlow()

    val controlDeviceNameRevision = api.controlDeviceChanges

    /** Host-keyed rows for the Linked Computers grid. */
    internal val _computerLinkRows = MutableStateFlow<Map<String, ComputerLinkSwitchRow>>(emptyMap())
    val computerLinkRows: StateFlow<Map<String, ComputerLinkSwitchRow>> = _computerLinkRows.asStateFlow()
    internal val _computerLinkLoadFailed = MutableStateFlow(false)
    val computerLinkLoadFailed: StateFlow<Boolean> = _computerLinkLoadFailed.asStateFlow()
    internal val _computerLinkEntries = MutableStateFlow<List<PhoneComputerLinkEntry>>(emptyList())
    val computerLinkEntries: StateFlow<List<PhoneComputerLinkEntry>> = _computerLinkEntries.asStateFlow()
    internal val _computerLinkLoaded = MutableStateFlow(false)
    val computerLinkLoaded: StateFlow<Boolean> = _computerLinkLoaded.asStateFlow()
    private val _computerLinkActivity = MutableStateFlow(ComputerLinkActivityUi())
    val computerLinkActivity: StateFlow<ComputerLinkActivityUi> = _computerLinkActivity.asStateFlow()
    internal val _killSwitch = MutableStateFlow(KillSwitchUi())
    val killSwitch: StateFlow<KillSwitchUi> = _killSwitch.asStateFlow()

    /** Rows a revoke is in flight for; drives a per-row busy state. */
    private val _revokeInProgress = MutableStateFlow<Set<String>>(emptySet())
    val revokeInProgress: StateFlow<Set<String>> = _revokeInProgress.asStateFlow()

    init {
        // React only to actual changes of the stored work selection.
        viewModelScope.launch {
            // Any change in the stored work selection clears the in-flight switch marker and ends
            // the per-row busy state, whether or not this view model started the change.
            // distinctUntilChanged passes only values that differ from the previous one.
            api.workDevices.state
                .map { selection -> selection }
                .distinctUntilChanged()
                .collect { _controlSwitchInProgress.value = null }
        }
        viewModelScope.launch {
            // A work selection made under another account resets every account-scoped row.
            AccountSelectionFlow(api.workDevices.state).collect(LoginDevicesResetCollector(this@SettingsViewModel))
        }
    }

    private val _passwordForm = MutableStateFlow<PasswordFormStatus>(PasswordFormStatus.Idle)
    val passwordForm: StateFlow<PasswordFormStatus> = _passwordForm.asStateFlow()
    private val _passwordCapability = MutableStateFlow(PasswordCapability.UNKNOWN)
    val passwordCapability: StateFlow<PasswordCapability> = _passwordCapability.asStateFlow()

    /** Whether the hardware section has anything to show: nothing while signed
     *  out, and assumed so until the device list has been fetched. */
    val hasHardware: StateFlow<Boolean> = combine(
        _devices, auth.isLoggedInFlow(), _devicesFetched,
    ) { devices, loggedIn, fetched ->
        loggedIn && (!fetched || devices.isNotEmpty())
    }.stateIn(viewModelScope, SharingStarted.Lazily, false)

    internal val _ringPreordered = MutableStateFlow(false)
    val ringPreordered: StateFlow<Boolean> = _ringPreordered.asStateFlow()
    private val _ringPreorderBusy = MutableStateFlow(false)
    val ringPreorderBusy: StateFlow<Boolean> = _ringPreorderBusy.asStateFlow()
    /**
     * Same event policy as takeover failures: no replay, and only the newest undelivered alert is
     * kept.
     */
    private val _ringPreorderAlert = MutableSharedFlow<RingPreorderAlert>(
        replay = 0,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val ringPreorderAlert: SharedFlow<RingPreorderAlert> = _ringPreorderAlert.asSharedFlow()

    /**
     * Same event policy: a login request emitted with no collector is dropped, and a burst keeps
     * only the newest one.
     */
    private val _loginRequest = MutableSharedFlow<Unit>(
        replay = 0,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val loginRequest: SharedFlow<Unit> = _loginRequest.asSharedFlow()

    /** Bind ids whose unbind is pending restore. */
    private val _pendingUnbinds = MutableStateFlow<List<PendingUnbind>>(emptyList())
    val pendingUnbinds: StateFlow<List<PendingUnbind>> = _pendingUnbinds.asStateFlow()

    private val _unbindBusy = MutableStateFlow(false)
    val unbindBusy: StateFlow<Boolean> = _unbindBusy.asStateFlow()

    private val _unbindError = MutableStateFlow<String?>(null)
    val unbindError: StateFlow<String?> = _unbindError.asStateFlow()

    /**
     * Same event policy as the other one-shot flows.
     */
    internal val _restoreToast = MutableSharedFlow<String>(
        replay = 0, extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val restoreToast: SharedFlow<String> = _restoreToast.asSharedFlow()

    /**
     * restoreLastKnown runs synchronously inside the constructor, so the cached values are already
     * in the flows when the screen first collects them.
     */
    init {
        // Paint the last answer this account settled before the network speaks.
        restoreLastKnown(auth.currentUserId)
        // Load ring pre-order status so the toggle shows the correct state
        // as soon as Settings opens.
        loadRingPreorderStatus()

        // Launched rather than called directly, so the constructor does not wait on key work.
        viewModelScope.launch {
            // Both steps share one coroutine, so bridge upgrade preparation starts only after
            // activate() returns. Activation is skipped while signed out, but preparation still
            // runs whenever protection is required.
            if (auth.currentUserId != null) e2eCoordinator.activate()
            if (prefs.e2eProtectionRequired) prepareE2eBridgeUpgrade()
        }

        viewModelScope.launch {
            // Any restore event clears all pending unbinds at once, together with the busy flag
            // and the error, regardless of which bind id was restored.
            api.unbindRestored.collect {
                _pendingUnbinds.value = emptyList()
                _unbindBusy.value = false
                _unbindError.value = null
            }
        }
    }

    private val _signingOut = MutableStateFlow(false)
    val signingOut: StateFlow<Boolean> = _signingOut.asStateFlow()


    /** Device feedback handle. */
    fun getDeviceFeedback(): DeviceFeedback = deviceFeedback

    val userEmail: String? get() = auth.getUserEmail()

    fun getCloudApi(): QuanemexCloudAPI = api


    /** Saved signed-in accounts. */
    fun storedAccounts(): List<StoredAccount> = auth.storedAccounts()
    /** The signed-in user id (the active account). */
    val currentUserId: String? get() = auth.currentUserId
    /** Remove a saved account by user id. */
    fun removeAccount(uid: String) = auth.removeAccount(uid)

    /**
     * With a one-slot buffer, taps beyond one pending event are dropped, and with no collector the
     * event is lost.
     */
    fun requestLogin() { _loginRequest.tryEmit(Unit) }

    fun requestClaudeCode() { ccEntryBus.requestEnter() }

    fun requestCodex() { codexEntryBus.requestEnter() }

    /** Enters Grok mode directly. */
    fun requestGrok() { agentDisplayMode.setGrok(true) }

    /** Enters Cursor mode directly. */
    fun requestCursor() { agentDisplayMode.setCursor(true) }

    /** Clears all coding-agent modes (Claude Code / Codex / Grok / Cursor). */
    fun exitCodingAgents() {
        // All four modes are cleared so no coding agent stays active.
        agentDisplayMode.setClaudeCode(false)
        agentDisplayMode.setCodex(false)
        agentDisplayMode.setGrok(false)
        agentDisplayMode.setCursor(false)
    }

    /** Requests auto-send of the install prompt, opens a new slot for the engine, then
     *  enters that engine's mode. */
    fun installAgentSkill(engine: String, prompt: String) {
        // Auto-send and the new slot are requested before the mode switch, and both use the same
        // engine string.
        agentDisplayMode.requestAutoSend(engine, prompt)
        agentDisplayMode.requestOpen(engine, "new")
        // Any engine other than "cursor", "grok" or "codex" falls through to Claude Code.
        when (engine) {
            "cursor" -> agentDisplayMode.setCursor(true)
            "grok" -> agentDisplayMode.setGrok(true)
            "codex" -> requestCodex()
            else -> requestClaudeCode()
        }
    }
    /** Registers (or unregisters) a connect surface with [CcPresenceStore] while it is visible. */
    fun observeCcPresence(owner: Any, visible: Boolean) = ccPresence.observe(owner, visible)

    /** Invalidates in-flight probes (new generation) and resets the codex and bind flags. */
    internal fun clearBridgeProbeEvidence() {
        // Recorded with the generation so the probe evidence is tied to the account that was
        // active when it was reset.
        bridgeProbeAccount = auth.currentUserId
        // Bumping the generation makes every refreshBridgeBound coroutine already in flight drop
        // its result at the generation check.
        bridgeProbeGeneration += 1
        // The pending expiry job belongs to the old generation and is cancelled with it.
        codexProbeExpiry?.cancel()
        _codexProbeReachedServer.value = false
        // Null, not false, so the UI can tell "never verified" apart from a probe that saw the
        // bridge offline.
        _codexLastCloudOnline.value = null
        _codexBridgeOnline.value = false
        _ccBridgeBound.value = false
        _codexBridgeBound.value = false
    }

    /** Refreshes CC presence, the codex bridge probe and both bind flags. */
    fun refreshAgentBridgeStatus() {
        ccPresence.refresh()
        // The codex probe writes directly into _codexBridgeOnline, while CC presence refreshes
        // itself inside CcPresenceStore.
        probeBridge("codex", _codexBridgeOnline)
        refreshBridgeBound("cc", _ccBridgeBound)
        refreshBridgeBound("codex", _codexBridgeBound)
    }

    private fun refreshBridgeBound(engine: String, flow: MutableStateFlow<Boolean>) {
        // With no signed-in user nothing is launched and the flag keeps whatever value it had.
        val accountId = auth.currentUserId ?: return
        val generation = bridgeProbeGeneration
        viewModelScope.launch {
            // A thrown call or a null result leaves the flag at its previous value rather than
            // forcing it to false.
            val info = runCatching { api.getCCBridge(engine) }.getOrNull() ?: return@launch
            // Drop results from a previous account or a cleared probe generation.
            if (auth.currentUserId != accountId || bridgeProbeGeneration != generation) return@launch
            // Bound means the bridge reports an active binding; a missing binding clears the flag.
            flow.value = info.active != null
            if (engine == "codex") {
                // Only codex results feed the desktop presence store; cc presence is kept by
                // CcPresenceStore.
                codexDesktopPresence.update(info.bridgeOnline, info.desktopAlive)
            }
        }
    }



    private fun probeBridge(engine: String, flow: MutableStateFlow<Boolean>) {
        // With no signed-in user nothing is probed and the flow keeps its value.
        val account = auth.getCurrentUserId() ?: return
        val generation = bridgeProbeGeneration
        // The token is shared by all engines, so any new probe, codex or not, makes every earlier
        // in-flight probe stale.
        val request = ++codexProbeRequest
        val probe: suspend () -> Boolean? = if (engine == "codex") {
            {
                // runCatching turns any failure into null. Null means the server was not reached,
                // which differs from a reachable but offline bridge.
                runCatching { api.getCCStatusInfo(engine) }.getOrNull()?.let { status ->
                    if (
                        auth.getCurrentUserId() == account &&
                        bridgeProbeGeneration == generation &&
                        codexProbeRequest == request
                    ) {
                        // The result can arrive after an account switch or a newer probe, so
                        // presence is written only while this probe is still current.
                        codexDesktopPresence.update(status.bridgeOnline, status.desktopAlive)
                    }
                    status.bridgeOnline
                }
            }
        } else {
            { runCatching { api.getCCStatus(engine) }.getOrNull() }
        }
        viewModelScope.launch {
            // A slow first answer must not become false-offline: try up to three times
            // before settling on offline.
            val delays = longArrayOf(0L, 2000L, 5000L)
            // The waits add up, so attempts start roughly at 0 s, 2 s and 7 s, plus however long
            // each probe takes.
            for (delayMs in delays) {
                if (delayMs > 0L) delay(delayMs)
                // Checked before the call so a superseded probe makes no further network request.
                if (
                    auth.getCurrentUserId() != account ||
                    bridgeProbeGeneration != generation ||
                    codexProbeRequest != request
                ) {
                    return@launch
                }
                val online = probe()
                // Checked again after the suspend, because the account, generation or token may
                // have changed while the request was in flight.
                if (
                    auth.getCurrentUserId() != account ||
                    bridgeProbeGeneration != generation ||
                    codexProbeRequest != request
                ) {
                    return@launch
                }
                // Expiry is scheduled after the success value commits, not captured before the
                // probe suspends.
                if (engine == "codex") {
                    // Any earlier expiry is cancelled before deciding, so an unreachable result
                    // never keeps a stale timer running.
                    codexProbeExpiry?.cancel()
                    // A failed attempt sets this to false even when a previous attempt reached the
                    // server.
                    _codexProbeReachedServer.value = online != null
                    if (online != null) {
                        codexProbeExpiry = viewModelScope.launch {
                            resetCodexProbeAfterDelay(account, generation)
                        }
                    }
                }
                // A null result leaves the last known status in place instead of reporting
                // offline.
                if (online != null) {
                    flow.value = online
                    if (engine == "codex") _codexLastCloudOnline.value = online
                    // A confirmed online status is authoritative; offline results are retried.
                    if (online) break
                }
            }
        }
    }

    fun reconnect() {
        wsManager.reconnectNow()
    }

    fun checkFirmwareUpdate(hardwareId: String) = firmwareManager.checkForUpdate(hardwareId)
    fun startFirmwareUpdate() = firmwareManager.startUpdate()
    fun cancelFirmwareUpdate() = firmwareManager.cancel()

    fun startDeviceDiscovery() {
        // Accessory discovery is stopped first so only one scan runs at a time.
        accessoryManager.stopDiscovery()
        bleManager.startDeviceDiscovery()
    }
    fun stopDeviceDiscovery() = bleManager.stopDeviceDiscovery()
    fun retryHardwareVerification() = bleManager.retryHardwareVerification()

    fun connectToDevice(address: String) {
        bleManager.connectToAddress(address, BleConnectionPurpose.EXPLICIT_NEW_BINDING)
    }

    fun startAccessoryDiscovery() {
        // Device discovery is stopped first, mirroring startDeviceDiscovery, so the two scans
        // never overlap.
        bleManager.stopDeviceDiscovery()
        accessoryManager.beginDiscovery()
    }

    fun stopAccessoryDiscovery() = accessoryManager.stopDiscovery()

    fun authorizeAccessory(address: String) = accessoryManager.confirmEnrollment(address)

    fun selectAccessory(address: String) = accessoryManager.select(address)

    fun updateAccessoryMetadata(
        address: String,
        customName: String?,
        userNumber: String?,
        note: String?,
        shareSessionLabels: Boolean
    ) = accessoryManager.updateMetadata(address, customName, userNumber, note, shareSessionLabels)

    fun revokeAccessory(address: String) = accessoryManager.revokeLocal(address)

    fun removeAccessoryAccountMetadata(address: String) = accessoryManager.removeAccountMetadata(address)

    fun resolveAccessoryMetadataCollision(linkExisting: Boolean) =
        accessoryManager.resolveMetadataCollision(linkExisting)

    fun dismissAccessoryMetadataCollision() = accessoryManager.dismissMetadataCollision()

    fun clearTakenOverNotice() = bleManager.clearTakenOverNotice()

    /**
     * Connects at once if nobody holds the device, otherwise waits for the other phone to release
     * it.
     */
    fun switchToThisDevice(hwId: String) {
        // Re-entrancy guard: ignore a second tap while a takeover for ANY
        // device is already flying.
        if (_takeoverInProgress.value != null) return
        viewModelScope.launch {
            _takeoverInProgress.value = hwId
            try {
                val takeover = api.deviceTakeover(hwId)
                if (takeover.currentHolder == null) {
                    // Device is free -> connect now.
                    connectAfterTakeover()
                } else {
                    // Another phone holds the device: poll every 3 s until it
                    // is released or the grace period runs out.
                    val deadline =
                        System.currentTimeMillis() + TAKEOVER_TIMEOUT_MS
                    var freed = false
                    while (System.currentTimeMillis() < deadline) {
                        // The wait comes before each fetch, so the first check runs 3 s after the
                        // takeover call. With a 50 s window that is at most about 17 polls, and
                        // the last one can finish just past the deadline.
                        delay(TAKEOVER_POLL_MS)
                        // A failed fetch just waits for the next poll.
                        val list = runCatching { fetchDevices() }.getOrNull() ?: continue
                        // Hardware ids are compared ignoring case.
                        val holder = list
                            .find { it.hardwareId.equals(hwId, ignoreCase = true) }
                            ?.holder
                        // A device missing from the list also gives a null holder and counts as
                        // freed, the same as a device now held by this phone.
                        if (holder == null || holder.isThisPhone) {
                            freed = true
                            break
                        }
                    }
                    if (freed) {
                        connectAfterTakeover()
                    } else {
                        // Grace expired and another phone still holds the
                        // device.
                        _takeoverFailed.tryEmit(hwId)
                    }
                }
            } catch (e: Exception) {
                DebugLogger.log("W", TAG, "switchToThisDevice($hwId) failed: ${e.message}")
                // tryEmit never suspends. With one spare buffer slot, a failure emitted while an
                // earlier one is still buffered returns false and is dropped.
                _takeoverFailed.tryEmit(hwId)
            } finally {
                // Cleared on success, failure and cancellation alike, so a later tap is never
                // blocked by a finished or cancelled attempt.
                _takeoverInProgress.value = null
            }
        }
    }

    private fun connectAfterTakeover() {
        clearTakenOverNotice()
        bleManager.startScanAndConnect()
    }


    fun loadAccountStats() {
        // Staleness gate: skip the network round-trip while the
        // currently-held stats are still fresh.
        val now = System.currentTimeMillis()
        // Freshness alone is not enough; with no stats held, a fetch always runs.
        if (_accountStats.value != null && UsageStatsCachePolicy.isFresh(now, lastStatsOkAtMs)) return

        // Single-flight: drop a concurrent call rather than launching a
        // second fetch, and capture the epoch for the write-guard.
        val existing = statsJob
        if (existing != null && existing.isActive) return
        // Captured before launch, so a bump of accountEpoch during the request makes this fetch
        // discard its result.
        val epoch = accountEpoch
        statsJob = viewModelScope.launch {
            try {
                val accountUserId = auth.getCurrentUserId()
                val statsJson = api.getAccountStatsJson()
                val parsed = api.parseAccountStats(statsJson)
                // Drop a late response once the epoch has changed.
                if (epoch != accountEpoch) return@launch
                _accountStats.value = parsed
                // Persist only if the same account is still signed in.
                if (accountUserId != null && accountUserId == auth.getCurrentUserId()) {
                    lastKnown.saveStats(accountUserId, statsJson)
                }
                _accountStatsFailed.value = false
                // Record freshness only on a completed success.
                lastStatsOkAtMs = System.currentTimeMillis()
            } catch (e: Exception) {
                // The epoch has changed: this fetch is obsolete.
                if (epoch != accountEpoch) return@launch
                // Keep any existing stats; flag a failure only if there is
                // nothing to show.
                if (_accountStats.value == null) _accountStatsFailed.value = true
            }
        }
    }

    private var statusDismissJob: Job? = null

    fun showStatusMessage(message: String) {
        _statusMessage.value = message
        statusDismissJob?.cancel()
        statusDismissJob = viewModelScope.launch {
            delay(STATUS_SUCCESS_VISIBLE_MS)
            // Only clears its own text. A newer message cancels this timer and starts a fresh 3 s
            // one, and repeating the same text restarts the countdown.
            if (_statusMessage.value == message) _statusMessage.value = null
        }
    }


    fun loadDevices() {
        accessoryManager.refreshAccountMetadata()
        val epoch = accountEpoch
        // The epoch is read before launching, so a response that arrives after an account switch
        // is dropped instead of showing one account's devices under another.
        devicesJob = viewModelScope.launch {
            _devicesLoading.value = true
            try {
                val owner = auth.getCurrentUserId()
                val json = api.getMyDevicesJson()
                if (epoch != accountEpoch) return@launch
                publishDevices(owner, json)
                // Only a successful fetch sets this flag. A failure leaves it false, so cached or
                // empty data is not taken as a fresh load.
                _devicesFetched.value = true
                // Clears the message only when it is this load's failure text, so other status
                // messages stay.
                if (_statusMessage.value == L10n.loginDevicesLoadFailed) _statusMessage.value = null
            } catch (e: Exception) {
                if (epoch != accountEpoch) return@launch
                DebugLogger.log("W", "Settings", "loadDevices failed (devicesFetched kept false): ${e.message}")
                _statusMessage.value = L10n.loginDevicesLoadFailed
            }
            // Skipped on a stale early return; onAccountChanged has already reset the flag for the
            // new account.
            _devicesLoading.value = false
        }
    }

    private suspend fun fetchDevices(): List<DeviceInfo> {
        val owner = auth.getCurrentUserId()
        return publishDevices(owner, api.getMyDevicesJson())
    }

    private fun publishDevices(owner: String?, json: JSONObject): List<DeviceInfo> {
        val parsed = api.parseMyDevices(json)
        _devices.value = parsed
        // The owner is read before the request. The cache is written only if that user is still
        // signed in, so one user's devices are never stored under another's key.
        if (owner != null && owner == auth.getCurrentUserId()) lastKnown.saveDevices(owner, json)
        return parsed
    }

    private fun restoreLastKnown(owner: String?) {
        val cache = lastKnown.load(owner) ?: return
        cache.devices?.let { json ->
            runCatching { api.parseMyDevices(json) }.getOrNull()?.let {
                _devices.value = it
                _devicesFetched.value = true
            }
        }
        cache.ringPreordered?.let { _ringPreordered.value = it }
        cache.stats?.let { json ->
            runCatching { api.parseAccountStats(json) }.getOrNull()?.let { _accountStats.value = it }
        }
    }

    internal fun onAccountChanged(account: String?) {
        // Bumping the epoch makes in-flight requests of the previous account drop their results.
        accountEpoch += 1L
        devicesJob?.cancel()
        statsJob?.cancel()
        statusDismissJob?.cancel()
        _statusMessage.value = null
        _devices.value = emptyList()
        _devicesFetched.value = false
        _devicesLoading.value = false
        _accountStats.value = null
        _accountStatsFailed.value = false
        lastStatsOkAtMs = 0L
        // Cleared state is filled from the cache before the network loads, so the screen shows
        // last-known values meanwhile. With no account, nothing is fetched.
        restoreLastKnown(account)
        if (account != null) {
            loadDevices()
            loadAccountStats()
        }
    }

    fun chooseWorkComputer(deviceId: String) {
        val account = workSelection.value.account
        // Acts only when the selection belongs to the account whose login devices are loaded, and
        // that account has a user id.
        if (account != loginDevicesOwner || account.userId == null) return
        val currentComputers = _loginDevices.value
        // The id must be a work computer in the loaded list that has not been revoked.
        val authorizedWork = currentComputers.any {
            it.deviceId == deviceId && it.isWorkComputer() && it.revokedAt == null
        }
        if (!authorizedWork) return
        val workDevices = api.workDevices
        if (workDevices.selectComputer(deviceId, account)) {
            viewModelScope.launch {
                try {
                    api.refreshWorkConnections()
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                    _loginDevicesError.value = L10n.loginDevicesLoadFailed
                }
            }
        }
    }

    fun currentControlDeviceDisplayName(): String? =
        api.controlDeviceDisplayName(api.currentControlDeviceId())

    fun reloadComputerLink() {
        val ticket = api.workDevices.ticket()
        // Each reload takes a new generation. Only the newest reload, whose ticket is still
        // current, may publish its results.
        val generation = ++computerLinkGeneration
        viewModelScope.launch {
            try {
                val directory = api.computerLinkDirectory()
                if (generation != computerLinkGeneration ||
                    !api.workDevices.current(ticket, scoped = false)
                ) {
                    return@launch
                }
                val loaded = ComputerLinkSwitchPolicy.rows(directory)
                val pending = _computerLinkRows.value.filterValues { it.pending }
                // Pending rows override loaded rows with the same key, but pending rows for
                // computers no longer listed are dropped. For example, loaded {a, b} and pending
                // {b, c} give a (loaded), b (pending), with c dropped.
                _computerLinkRows.value = loaded + pending.filterKeys(loaded::containsKey)
                _computerLinkLoadFailed.value = false
                _computerLinkEntries.value = directory
                _computerLinkLoaded.value = true
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // A stale failure is ignored. Rows from an earlier successful load stay as they
                // are.
                if (generation == computerLinkGeneration &&
                    api.workDevices.current(ticket, scoped = false)
                ) {
                    _computerLinkLoadFailed.value = true
                }
            }
        }
    }

    fun openComputerLinkActivity() {
        // Closing first bumps activityGeneration and resets the activity state before the fresh
        // load starts.
        closeComputerLinkActivity()
        reloadComputerLinkActivity(retry = false)
    }

    fun closeComputerLinkActivity() {
        activityGeneration++
        _computerLinkActivity.value = ComputerLinkActivityUi()
    }

    fun reloadComputerLinkActivity(retry: Boolean = false) {
        val owner = api.workDevices.ticket()
        // Each reload bumps the generation, so results from earlier reloads and from in-flight
        // load-more calls are discarded.
        val callerGeneration = ++activityGeneration
        _computerLinkActivity.update { ComputerLinkActivityPolicy.reloading(it, retry) }
        viewModelScope.launch {
            try {
                val page = api.computerLinkActivity(null)
                // Results of a superseded reload or for another work device are dropped.
                if (callerGeneration == activityGeneration && api.workDevices.current(owner, false)) {
                    _computerLinkActivity.value = ComputerLinkActivityPolicy.reloaded(page)
                }
            } catch (e: CancellationException) {
                if (callerGeneration == activityGeneration) {
                    _computerLinkActivity.update { ComputerLinkActivityPolicy.cancelled(it) }
                }
                // Cancellation is rethrown so the coroutine still ends as cancelled.
                throw e
            } catch (_: Exception) {
                if (callerGeneration == activityGeneration && api.workDevices.current(owner, false)) {
                    _computerLinkActivity.update { ComputerLinkActivityPolicy.reloadFailed(it) }
                }
            }
        }
    }

    fun loadMoreComputerLinkActivity() {
        val current = _computerLinkActivity.value
        val before = current.nextBefore
        // Paging needs a cursor and more pages, and is refused while a page is loading, a page has
        // failed, or a reload is running.
        if (before == null || !current.hasMore || current.loadingMore || current.moreFailed ||
            current.refreshing
        ) {
            return
        }

        val owner = api.workDevices.ticket()
        // Load-more reuses the current generation, so a reload started meanwhile makes this page
        // be dropped.
        val callerGeneration = activityGeneration
        // Setting loadingMore before launching makes the guard above reject duplicate taps.
        _computerLinkActivity.update { it.copy(loadingMore = true) }
        viewModelScope.launch {
            try {
                val page = api.computerLinkActivity(before)
                if (callerGeneration == activityGeneration && api.workDevices.current(owner, false)) {
                    _computerLinkActivity.update { ComputerLinkActivityPolicy.pageLoaded(it, before, page) }
                }
            } catch (e: CancellationException) {
                if (callerGeneration == activityGeneration) {
                    _computerLinkActivity.update { ComputerLinkActivityPolicy.cancelled(it) }
                }
                throw e
            } catch (_: Exception) {
                if (callerGeneration == activityGeneration) {
                    _computerLinkActivity.update { it.copy(loadingMore = false, moreFailed = true) }
                }
            }
        }
    }

    fun retryMoreComputerLinkActivity() {
        // The guard in loadMoreComputerLinkActivity refuses while moreFailed is set, so it is
        // cleared first.
        _computerLinkActivity.update { it.copy(moreFailed = false) }
        loadMoreComputerLinkActivity()
    }

    fun setComputerLink(deviceId: String, enabled: Boolean) {
        val current = _computerLinkRows.value[deviceId] ?: return
        // Only switching a link off is sent; enable requests, pending rows and rows without a
        // switch are ignored.
        if (enabled || current.pending || !ComputerLinkSwitchPolicy.showsSwitch(current)) return

        val owner = api.workDevices.ticket()
        _computerLinkRows.update {
            it + (deviceId to ComputerLinkSwitchPolicy.begin(current, enabled))
        }
        viewModelScope.launch {
            val next = try {
                // Negative revisions are sent as 0, e.g. -1 becomes 0.
                val setting = api.setComputerLink(
                    deviceId,
                    enabled,
                    maxOf(0, current.revision),
                )
                // The latest row in state is used, falling back to the captured snapshot if it was
                // removed.
                ComputerLinkSwitchPolicy.succeed(
                    _computerLinkRows.value[deviceId] ?: current,
                    setting,
                )
            } catch (e: CancellationException) {
                throw e
            } catch (error: Exception) {
                val parsed = ComputerLinkHttpError.parse(error)
                if (parsed.status == 409 && parsed.code == "stale_revision") {
                    // Prefer the setting carried by the conflict response, else re-read the directory.
                    val setting = ComputerLinkSwitchPolicy.staleSetting(error)
                    val latest = setting?.let {
                        current.copy(
                            enabled = it.enabled,
                            revision = it.revision,
                            access = it.access
                                ?: if (current.access != null) {
                                    // With no access in the conflict response but one shown
                                    // before, access follows the enabled flag.
                                    if (it.enabled) "full" else "off"
                                } else {
                                    null
                                },
                        )
                    } ?: try {
                        // If re-reading the directory fails, the row fails without a latest value.
                        ComputerLinkSwitchPolicy.rows(api.computerLinkDirectory())[deviceId]
                    } catch (e: CancellationException) {
                        throw e
                    } catch (_: Exception) {
                        null
                    }
                    ComputerLinkSwitchPolicy.fail(current, "stale", latest, L10n.isZh())
                } else if (parsed.network) {
                    ComputerLinkSwitchPolicy.fail(current, "offline", null, L10n.isZh())
                } else {
                    ComputerLinkSwitchPolicy.fail(current, "refused", null, L10n.isZh())
                }
            }
            // The outcome is applied only while the same work device is current.
            if (api.workDevices.current(owner, false)) {
                _computerLinkRows.update {
                    // A row removed meanwhile is not re-added.
                    if (it.containsKey(deviceId)) it + (deviceId to next) else it
                }
            }
        }
    }


    fun openKillSwitch() {
        clearKillSwitchRun()
        reloadComputerLink()
    }

    fun clearKillSwitchRun() {
        val current = _killSwitch.value
        // A run that is stopping is never cleared; a failed run resets to Idle.
        if (current.phase == KillSwitchPhase.Stopping) return
        _killSwitch.value = KillSwitchUi(
            if (current.phase is KillSwitchPhase.Failed) KillSwitchPhase.Idle else current.phase,
        )
    }

    fun stopAllComputerLink() {
        // A second tap while a stop is running is ignored.
        if (_killSwitch.value.phase == KillSwitchPhase.Stopping) return
        val ticket = api.workDevices.ticket()
        _killSwitch.value = KillSwitchUi(
            phase = KillSwitchPhase.Stopping,
            stopRows = KillSwitchPolicy.stopping(KillSwitchPolicy.rows(_computerLinkEntries.value)),
        )
        viewModelScope.launch {
            try {
                val response = api.stopAllComputerLink()
                // Same ticket guard as the login-device load: a response that is no longer current
                // is dropped.
                if (!api.workDevices.current(ticket, scoped = false)) return@launch
                // Null stop rows mean the kill-switch state was replaced meanwhile, so there is
                // nothing to update.
                val stopRows = _killSwitch.value.stopRows ?: return@launch
                _killSwitch.value = KillSwitchUi(
                    phase = KillSwitchPhase.Finished,
                    stopRows = KillSwitchPolicy.apply(stopRows, response.confirmations),
                )
                reloadComputerLink()
            } catch (error: CancellationException) {
                // Rethrown so the Exception branch below never swallows coroutine cancellation.
                throw error
            } catch (error: Exception) {
                if (!api.workDevices.current(ticket, scoped = false)) return@launch
                val unreachable = KillSwitchPolicy.isUnreachable(error)
                _killSwitch.value = KillSwitchUi(
                    phase = KillSwitchPhase.Failed(
                        KillSwitchPolicy.failure(unreachable, L10n.isZh()),
                    ),
                    stopRows = null,
                )
                // An unreachable failure skips the reload.
                if (!unreachable) reloadComputerLink()
            }
        }
    }


    fun loadLoginDevices() {
        val ticket = api.workDevices.ticket()
        viewModelScope.launch {
            // Captured before the loading and error flags change below, so the load policy derives
            // the new state from what was shown before this load.
            val oldSnapshot = LoginDevicesLoadPolicy.Snapshot(
                deviceIds = _loginDevices.value.map { it.deviceId },
                isLoading = _loginDevicesLoading.value,
                loadError = _loginDevicesError.value,
                hasSuccessfulLoad = _loginDevicesHasSuccessfulLoad.value,
            )
            // The spinner shows only when there is no list yet; a refresh keeps the existing rows
            // visible.
            if (_loginDevices.value.isEmpty()) _loginDevicesLoading.value = true
            _loginDevicesError.value = null
            try {
                val response = fetchLoginDevices()
                // A result is applied only while the ticket taken before launch is still current,
                // so a stale load cannot overwrite newer state.
                if (!api.workDevices.current(ticket, scoped = false)) return@launch
                loginDevicesOwner = ticket.account
                // Devices with a revocation time are never listed.
                val devices = response.devices.filter { it.revokedAt == null }
                _loginDevices.value = devices
                _controlDevicePreference.value = response.preference
                val successSnapshot = LoginDevicesLoadPolicy.appliedSuccess(
                    previous = oldSnapshot,
                    deviceIds = devices.map { it.deviceId },
                )
                applyLoginDevicesSnapshot(successSnapshot)
                reloadComputerLink()
                // Catalog refresh is best effort; its failures do not affect the device list.
                try {
                    api.getAgentBridgeCatalog()
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (!api.workDevices.current(ticket, scoped = false)) return@launch
                val failureSnapshot = LoginDevicesLoadPolicy.appliedFailure(
                    previous = oldSnapshot,
                    isZh = L10n.isZh(),
                )
                applyLoginDevicesSnapshot(failureSnapshot)
            }
        }
    }

    private suspend fun fetchLoginDevices(): LoginDevicesResponse {
        try {
            return api.getLoginDevices()
        } catch (error: Exception) {
            // Only one retry, and only for errors the policy accepts; a second failure propagates
            // to the caller.
            if (!LoginDevicesLoadPolicy.shouldRetryOnce(error)) throw error
            return api.getLoginDevices()
        }
    }

    private fun applyLoginDevicesSnapshot(snapshot: LoginDevicesLoadPolicy.Snapshot) {
        _loginDevicesLoading.value = snapshot.isLoading
        _loginDevicesError.value = snapshot.loadError
        _loginDevicesHasSuccessfulLoad.value = snapshot.hasSuccessfulLoad
    }

    fun switchControlComputer(deviceId: String) {
        // Without a loaded preference there is nothing to switch from.
        val observedPreference = _controlDevicePreference.value ?: return
        // Only one control switch runs at a time.
        if (_controlSwitchInProgress.value != null) return
        viewModelScope.launch {
            performControlSwitch(deviceId, observedPreference)
        }
    }

    /**
     * Moves the account's control device to [deviceId] at the preference revision the user saw.
     * On success the new preference is published and the computer becomes the work computer.
     */
    private suspend fun performControlSwitch(deviceId: String, observed: ControlDevicePreference) {
        val ticket = api.workDevices.ticket()
        _controlSwitchInProgress.value = deviceId
        try {
            val preference = api.setCurrentControlDevice(deviceId, observed.revision)
            if (!api.workDevices.current(ticket, scoped = false)) return
            _controlDevicePreference.value = preference
            api.publishControlPreference(preference)
            chooseWorkComputer(deviceId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (!api.workDevices.current(ticket, scoped = false)) return
            _loginDevicesError.value = L10n.switchControlComputerFailed(e.message ?: e.javaClass.simpleName)
        } finally {
            _controlSwitchInProgress.value = null
        }
    }

    // The uid the cached value was loaded for — a differing current uid resets to UNKNOWN.
    private var capabilityUid: String? = null


    // Revokes a login device. Revoking this device signs out; otherwise the list and the
    // preference are reloaded. A failure sets the error message and leaves the list unchanged.
    fun revokeLoginDevice(deviceId: String, isThisDevice: Boolean, onSelfRevoked: (() -> Unit)?) {
        // Dedup: a second revoke while one is in flight for this device is a no-op.
        if (_revokeInProgress.value.contains(deviceId)) return
        viewModelScope.launch {
            _revokeInProgress.value = _revokeInProgress.value + deviceId
            try {
                api.revokeLoginDevice(deviceId)
                // Revoking this device signs it out; the list is not reloaded.
                if (isThisDevice) {
                    // Sign-out finishes before the callback runs, so the callback already sees the
                    // signed-out state.
                    logout()
                    onSelfRevoked?.invoke()
                    return@launch
                }
                val response = api.getLoginDevices()
                _loginDevices.value = response.devices.filter { it.revokedAt == null }
                // Refresh the preference from the same response.
                _controlDevicePreference.value = response.preference
            } catch (e: Exception) {
                // Revoke or reload failed: the list stays unchanged.
                _loginDevicesError.value = L10n.loginDevicesLoadFailed
            } finally {
                // Runs on success, on failure and on the self-revoke early return, so the same id
                // can always be revoked again afterwards.
                _revokeInProgress.value = _revokeInProgress.value - deviceId
            }
        }
    }

    /**
     * Fetches the signed-in user and derives the has-password capability from it. A failed
     * fetch leaves the stored [PasswordCapability] unchanged. A differing current uid resets
     * the value to UNKNOWN before the fetch.
     */
    fun loadPasswordCapability() {
        val uid = auth.getCurrentUserId() ?: return
        // The reset runs before the fetch starts, so while it is pending observers see UNKNOWN
        // rather than the previous user's value.
        if (capabilityUid != uid) {
            capabilityUid = uid
            _passwordCapability.value = PasswordCapability.UNKNOWN
        }
        viewModelScope.launch {
            val payload = auth.fetchUser().getOrNull() ?: return@launch
            // Stale-read guard: store only while the signed-in user is still the one fetched.
            if (auth.getCurrentUserId() == uid) {
                _passwordCapability.value = PasswordFormPolicy.capability(payload)
            }
        }
    }

    // Dismiss the success/error notice — back to a fresh form.
    fun resetPasswordForm() {
        // Ignored while a submission is in flight, so the form stays locked against a second
        // submit until that outcome arrives.
        if (_passwordForm.value is PasswordFormStatus.Submitting) return
        _passwordForm.value = PasswordFormStatus.Idle
    }

    /**
     * Three-step change: (1) verify the current password; (2) change the password;
     * (3) sign in again with the new password. A failed step 3 is not a form error: the
     * password has already changed, so the user is signed out with a notice instead.
     *
     * Steps 3 onward run only while the signed-in uid is still the one the submission
     * started with.
     */
    fun changePassword(currentPassword: String, newPassword: String) {
        if (_passwordForm.value is PasswordFormStatus.Submitting) return
        val email = auth.getUserEmail()
        // Email and uid are read once here; the steps below compare against this uid, not a value
        // read later.
        val uid = auth.getCurrentUserId()
        // A missing email or uid fails at once, without entering Submitting or making any request.
        if (email.isNullOrEmpty() || uid == null) {
            _passwordForm.value = PasswordFormStatus.Failed(L10n.changePasswordFailed)
            return
        }
        // Submitting is set before the coroutine starts, so a second call made right away already
        // hits the guard above.
        _passwordForm.value = PasswordFormStatus.Submitting
        viewModelScope.launch {
            // Step 1: verify the current password. A failure never reaches the change request.
            auth.verifyPassword(email, currentPassword).onFailure {
                _passwordForm.value = PasswordFormStatus.Failed(
                    PasswordFormPolicy.verifyFailureMessage(it)
                )
                return@launch
            }
            // Step 2: change the password.
            try {
                api.changePassword(newPassword)
            } catch (e: Exception) {
                _passwordForm.value = PasswordFormStatus.Failed(
                    PasswordFormPolicy.requestFailureMessage(e)
                )
                return@launch
            }
            // Drop the follow-through if the signed-in user changed meanwhile.
            if (auth.getCurrentUserId() != uid) { _passwordForm.value = PasswordFormStatus.Idle; return@launch }
            // Step 3: sign in again with the new password.
            val reSignIn = auth.signInWithEmail(email, newPassword)
            if (reSignIn.isSuccess) {
                // HAS_PASSWORD is set only when the new password has also signed in successfully.
                _passwordCapability.value = PasswordCapability.HAS_PASSWORD
                _passwordForm.value = PasswordFormStatus.Done(L10n.changePasswordSuccess)
            } else {
                // Sign-in failed: sign out and ask the user to sign in again.
                _passwordForm.value = PasswordFormStatus.Done(L10n.passwordChangedSignInAgain)
                signOutWithNotice(L10n.passwordChangedSignInAgain)
            }
        }
    }

    /**
     * Sets a login password via [SupabaseAuth.setAppPassword]. Further calls are dropped while
     * a submission is in flight, and the outcome is applied only while the uid the submission
     * started with is still signed in.
     */
    fun setLoginPassword(newPassword: String) {
        if (_passwordForm.value is PasswordFormStatus.Submitting) return
        // With nobody signed in the call returns at once and the form state is unchanged.
        val uid = auth.getCurrentUserId() ?: return
        _passwordForm.value = PasswordFormStatus.Submitting
        viewModelScope.launch {
            val result = auth.setAppPassword(newPassword)
            // Stale-read guard: only a still-current uid receives the outcome.
            if (auth.getCurrentUserId() != uid) { _passwordForm.value = PasswordFormStatus.Idle; return@launch }
            // A success result becomes Done(null), which carries no message; a failure maps its
            // exception to a message.
            _passwordForm.value = result.exceptionOrNull()?.let {
                PasswordFormStatus.Failed(PasswordFormPolicy.setFailureMessage(it))
            } ?: run {
                // Password set: the prompt is no longer needed.
                auth.dismissPasswordPrompt()
                _passwordCapability.value = PasswordCapability.HAS_PASSWORD
                PasswordFormStatus.Done(null)
            }
        }
    }


    fun submitAppeal(onResult: (Result<String>) -> Unit) {
        viewModelScope.launch {
            val result = try {
                Result.success(api.submitAppeal().first)
            } catch (e: Exception) {
                Result.failure(e)
            }
            // Failures reach the caller as Result.failure and are never thrown. Only the first
            // component of submitAppeal's result is passed on.
            onResult(result)
        }
    }

    /** Re-fetch the pending unbind list. After the first load, an entry that was
     *  pending before but is missing from the fresh list while its purge time was
     *  still in the future is treated as restored, and one generic restore toast
     *  is shown. A failed fetch keeps the current list. */
    fun refreshPendingUnbinds() {
        viewModelScope.launch {
            // Any failure, cancellation included, returns before touching state, so the list and
            // the first-load flag stay as they were. The next successful fetch is then still
            // treated as the baseline.
            val fresh = try { api.getUnbindPending() } catch (e: Throwable) { return@launch }
            val prev = _pendingUnbinds.value
            // The list is replaced before the baseline check, so the first load still fills the
            // banner.
            _pendingUnbinds.value = fresh
            // First fetch: treat any initially-present pending entry as the
            // baseline, not a restore. Subsequent fetches diff normally.
            if (!pendingUnbindsLoadedOnce) {
                pendingUnbindsLoadedOnce = true
                return@launch
            }
            // Entries are matched on (mode, instanceRef) alone. A changed purge time on the same
            // key is not a restore.
            val freshKeys = fresh.map { it.mode to it.instanceRef }.toSet()
            // One match is enough because only a single generic toast is shown. An entry whose
            // purge time has passed, or cannot be parsed, counts as purged rather than restored.
            val restored = prev.firstOrNull {
                (it.mode to it.instanceRef) !in freshKeys &&
                    try { Instant.parse(it.purgeAfter).isAfter(Instant.now()) }
                    catch (e: Throwable) { false }
            }
            if (restored != null) {
                _restoreToast.tryEmit(L10n.unbindRestoredGeneric)
            }
        }
    }


    /** Unbind a mode, optionally a specific instance. On success: forget the
     *  optional WS session for relay/hermes, refresh the pending list, reset the
     *  connection mode to "cloud" if it pointed at the unbound mode (not for
     *  fastclaw), clear the busy flag and call [onDone]. On any failure
     *  `_unbindError` is set instead and [onDone] is not called. */
    fun unbindMode(mode: String, instanceId: String? = null, onDone: () -> Unit = {}) {
        // A call made while another unbind is in flight returns silently, and its onDone is never
        // called.
        if (_unbindBusy.value) return
        _unbindBusy.value = true
        _unbindError.value = null
        viewModelScope.launch {
            try {
                api.unbindMode(mode, instanceId)
                // Clear the per-mode WS session for optional remote modes
                // (hermes/relay).
                if (mode == "relay" || mode == "hermes") wsManager.forgetOptionalWSMode(mode)
                // Refresh the pending list so the banner reflects the new state, and the bound
                // flags by which the bridge rows offer Unbind.
                refreshPendingUnbinds()
                refreshAgentBridgeStatus()
                // Clear conn mode pointer if it was pointing here.
                val modeKey = when (mode) {
                    "fastclaw" -> "cloud"
                    "relay" -> "myopenclaw"
                    "hermes" -> "myhermes"
                    else -> mode
                }
                // "fastclaw" maps to "cloud", which is already the fallback, so there is nothing
                // to reset.
                if (mode != "fastclaw") {
                    val current = prefs.connectionMode.first()
                    if (current == modeKey) setConnectionMode("cloud")
                }
                // refreshPendingUnbinds only launches its own coroutine, so the pending list may
                // update after onDone has run.
                _unbindBusy.value = false
                // onDone runs inside the try, so an exception it throws is reported as an unbind
                // failure.
                onDone()
            } catch (e: Exception) {
                _unbindError.value = L10n.unbindFailed
                _unbindBusy.value = false
            }
        }
    }

    fun clearUnbindError() {
        _unbindError.value = null
    }

    /** Fetch the ring pre-order status for the logged-in user and reflect it
     *  locally. Best-effort: on failure the current value is kept. Does nothing
     *  when logged out. */
    fun loadRingPreorderStatus() {
        if (!auth.isLoggedIn()) return
        // The user id is captured before the request, so the cache entry goes to the account that
        // asked even if the session changes meanwhile.
        val currentUserId = auth.currentUserId
        viewModelScope.launch {
            try {
                val preordered = api.ringPreorderStatus()
                _ringPreordered.value = preordered
                // Without a user id the value is shown but not cached.
                if (currentUserId != null) lastKnown.saveRingPreordered(currentUserId, preordered)
            } catch (e: Exception) {
                // Keep the current value.
            }
        }
    }

    /**
     * Handles the "立即下单" tap:
     *
     *  - [RingOrderNowAction.RequestLogin]     -> emit a login request.
     *  - [RingOrderNowAction.ShowAlreadyAlert] -> show the "again" alert.
     *  - [RingOrderNowAction.Submit]           -> send the pre-order and show the result alert.
     *  - [RingOrderNowAction.Ignore]           -> nothing.
     */
    fun handleOrderNow() {
        when (ringOrderNowAction(
            auth.isLoggedIn(),
            _ringPreordered.value,
            _ringPreorderBusy.value
        )) {
            RingOrderNowAction.RequestLogin -> { _loginRequest.tryEmit(Unit) }
            RingOrderNowAction.ShowAlreadyAlert -> { _ringPreorderAlert.tryEmit(RingPreorderAlert.Again) }
            RingOrderNowAction.Submit -> {
                // Busy is set before launching, so the next handleOrderNow call already sees busy
                // = true.
                _ringPreorderBusy.value = true
                viewModelScope.launch {
                    try {
                        val r = api.ringPreorder("android")
                        // Both a new and an existing pre-order mean the ring is pre-ordered.
                        // r.already only chooses which alert is shown.
                        _ringPreordered.value = true
                        auth.currentUserId?.let { lastKnown.saveRingPreordered(it, true) }
                        _ringPreorderAlert.tryEmit(
                            if (r.already) RingPreorderAlert.Again else RingPreorderAlert.Done(r.email)
                        )
                    } catch (e: Exception) {
                        _ringPreorderAlert.tryEmit(RingPreorderAlert.Failed)
                    } finally {
                        // Busy is cleared on success and on failure alike.
                        _ringPreorderBusy.value = false
                    }
                }
            }
            RingOrderNowAction.Ignore -> { /* no-op */ }
        }
    }



    /**
     * Forget a device by its device row id. Deletes the server-side device row, refreshes the
     * device list and releases the matching BLE state.
     */
    fun forgetDevice(deviceId: String) {
        viewModelScope.launch {
            try {
                api.deleteDevice(deviceId)
                // Refresh the device list from the server.
                fetchDevices()
                // If no devices are left once the forget succeeds, release the local BLE claim
                // too. Otherwise only clear the auto-connect target, because manual connect may
                // still be used.
                if (_devices.value.isEmpty()) {
                    bleManager.disconnectAndDisable()
                } else {
                    bleManager.clearAutoConnectTarget()
                }
            } catch (e: Exception) {
                // This also catches failures from the refresh and BLE steps, so it can appear
                // after the server row was already deleted.
                _statusMessage.value = "Forget failed: ${e.message}"
            }
        }
    }


    fun logout() { signOutWithNotice(null) }

    /**
     * Signs out of this device: resets the WS manager, purges the local account data and then
     * signs out with the given notice. Ignored while a sign-out is already running.
     */
    private fun signOutWithNotice(notice: String?, accountDeleted: Boolean = false) {
        // The flag is checked and set on the calling thread before the coroutine starts, so a
        // second tap that arrives immediately sees true and returns.
        if (_signingOut.value) return
        _signingOut.value = true
        clearBridgeProbeEvidence()
        viewModelScope.launch {
            try {
                wsManager.resetForSignOut()
                wsManager.clearPendingSends()
                wsManager.clearActivatedModesCache()
                accountIsolation.vacate()
                auth.signOutThisDevice(notice)
                // A deleted account's phone starts over from the intro guide: every stored key
                // goes once signed out, so nothing marks the guide done again.
                if (accountDeleted) prefs.clear()
            } finally {
                // This is reset in finally so that a failing step cannot leave sign-out blocked
                // for good.
                _signingOut.value = false
            }
        }
    }

    /**
     * Switches to the account with the given uid. On failure the connection is restored and
     * onDone gets the error; on success the local account state is purged and re-initialised.
     */
    fun switchAccount(uid: String, onDone: (Result<Unit>) -> Unit) {
        viewModelScope.launch {
            // The socket is closed before the account changes, and every exit path below
            // reconnects it, whether the switch fails or succeeds.
            wsManager.disconnect()
            try {
                api.leaveCurrentLoginDevice()
            } catch (e: Exception) {
                // Leaving the current login device is best effort; the switch goes on anyway.
            }
            val result = auth.switchTo(uid)
            if (!result.isSuccess) {
                wsManager.reconnectNow()
                // Callers always get an exception; a failure that carries none is reported as a
                // generic one.
                onDone(Result.failure(result.exceptionOrNull() ?: Exception("switch failed")))
                return@launch
            }
            clearBridgeProbeEvidence()
            wsManager.clearMessageQueue()
            wsManager.clearActivatedModesCache()
            accountIsolation.vacate(false)
            agentDisplayMode.clearForLogout()
            e2eCoordinator.activate()
            // Device keys are published only when protection is required; otherwise the upgrade
            // flag is forced to false.
            if (!prefs.e2eProtectionRequired) {
                _e2eBridgeUpgradeReady.value = false
            } else {
                _e2eBridgeUpgradeReady.value = publishE2eDeviceKeys()
            }
            // Reconnect runs only after the queues, caches and local account data are cleared and
            // the keys are published, so the new connection starts clean under the new account.
            wsManager.reconnectNow()
            // The device refresh runs in its own coroutine, so onDone does not wait for it and may
            // fire before the list updates.
            viewModelScope.launch {
                fetchDevices()
            }
            onDone(Result.success(Unit))
        }
    }

    fun setConnectionMode(mode: String) {
        viewModelScope.launch {
            // The mode is persisted before the reconnect so the new connection uses it.
            prefs.setConnectionMode(mode)
            // Reconnect so the new connection mode takes effect.
            wsManager.reconnectNow()
        }
    }

    fun setLanguage(lang: String) {
        viewModelScope.launch {
            prefs.setLanguage(lang)
            L10n.setLanguage(lang)
        }
    }

    /** Apply and persist the chat text-size tier (Settings > Text size). */
    fun setTextScale(level: String) {
        viewModelScope.launch {
            prefs.setTextScale(level)
            ChatTextScale.apply(level)
        }
    }



    fun setDeveloperMode(enabled: Boolean) {
        viewModelScope.launch { prefs.setDeveloperMode(enabled) }
    }

    /** Turns end-to-end protection on or off through [applyE2eEnabled]. */
    fun setE2eEnabled(enabled: Boolean) {
        viewModelScope.launch { applyE2eEnabled(enabled) }
    }

    fun prepareE2eBridgeUpgrade() {
        // Only one registration runs at a time. Calls made while a job is active are ignored.
        if (e2eBridgeRegistrationJob?.isActive == true) return
        _e2eBridgeUpgradeReady.value = false
        _e2eBridgeUpgradeChecking.value = true
        _statusMessage.value = null
        e2eBridgeRegistrationJob = viewModelScope.launch {
            // Re-reads the stored setting because E2E may have been switched off before this job
            // started. In that case nothing is published and no error is shown.
            val enabled = prefs.e2eEnabled.first()
            // Keys are only published while E2E is switched on
            val success = enabled && publishE2eDeviceKeys()
            _e2eBridgeUpgradeReady.value = success
            _e2eBridgeUpgradeChecking.value = false
            if (enabled && !success) {
                _statusMessage.value = L10n.e2eRegistrationFailed
            }
        }
    }

    internal suspend fun publishE2eDeviceKeys(): Boolean {
        // Every key is published even if an earlier one fails. The upgrade counts as ready only
        // when all three succeed.
        val ccPublished = e2eKeyStore.publishDeviceKey(api, "cc")
        val codexPublished = e2eKeyStore.publishDeviceKey(api, "codex")
        val cursorPublished = e2eKeyStore.publishDeviceKey(api, "cursor")
        return ccPublished && codexPublished && cursorPublished
    }

    fun clearChatHistory() {
        viewModelScope.launch {
            chatMessageDao.deleteAll()
            showStatusMessage("Chat history cleared")
        }
    }

    fun exportData() {
        viewModelScope.launch {
            _isLoading.value = true
            try {
                val data = api.exportData()
                showStatusMessage("Data exported (${data.length} bytes)")
            } catch (e: Exception) {
                _statusMessage.value = "Export failed: ${e.message}"
            }
            _isLoading.value = false
        }
    }

    fun deleteAccount() {
        viewModelScope.launch {
            _isLoading.value = true
            try {
                // The user id is captured before the remote delete. When it is null, the local
                // purge is skipped but logout still runs.
                val deletingUserId = auth.currentUserId
                api.deleteAccount()
                if (deletingUserId != null) {
                    withContext(Dispatchers.IO) {
                        eraseDeletedAccount(deletingUserId)
                    }
                }
                signOutWithNotice(null, accountDeleted = true)
            } catch (e: Exception) {
                // This message is also shown when the purge or logout fails after the remote
                // delete has already succeeded.
                _statusMessage.value = L10n.deleteAccountFailed
            }
            _isLoading.value = false
        }
    }

    fun clearStatusMessage() {
        statusDismissJob?.cancel()
        _statusMessage.value = null
    }

}
