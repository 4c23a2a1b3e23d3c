package com.belmevo.app.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.belmevo.app.accessory.AccessoryMetadataCollision
import com.belmevo.app.accessory.AccessoryRecord
import com.belmevo.app.accessory.AccessoryStatusSnapshot
import com.belmevo.app.accessory.DiscoveredAccessory
import com.belmevo.app.accessory.QuanemexAccessoryManager
import com.belmevo.app.ble.BleBindingStatus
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
import com.belmevo.app.data.local.ChatMessageDao
import com.belmevo.app.data.local.DictionaryStore
import com.belmevo.app.data.local.PreferencesManager
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.data.remote.SupabaseAuth
import com.belmevo.app.data.subscription.SubscriptionRepository
import com.belmevo.app.ui.cc.AgentDisplayMode
import com.belmevo.app.ui.cc.CcEntryBus
import com.belmevo.app.ui.cc.CcPresenceStore
import com.belmevo.app.ui.codex.CodexDesktopPresenceStore
import com.belmevo.app.ui.codex.CodexEntryBus
import com.belmevo.app.ui.cursor.CursorSessionStore
import com.belmevo.app.websocket.ConnectionState
import com.belmevo.app.websocket.UnifiedWSManager

import javax.inject.Inject

import kotlinx.coroutines.channels.BufferOverflow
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
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Screen state for Settings. Most public flows forward a manager's own flow unchanged. State this
 * class owns lives in private mutable flows exposed read-only, so only this class can write them.
 * Property initializers and the several init blocks run in source order, so each init block sees
 * only the properties declared above it.
 */
class SettingsViewModel @Inject constructor(
    private val ccPresence: CcPresenceStore,
    private val auth: SupabaseAuth,
    private val api: QuanemexCloudAPI,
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
    private val e2eCoordinator: E2EAccountCoordinator,
    private val cursorSessionStore: CursorSessionStore,
    private val voiceVault: AccountVoiceVault,
    private val accountIsolation: AccountIsolationPurge,
    private val subscriptions: SubscriptionRepository,
    private val connectionGate: ConnectionGate,
    private val dictionary: DictionaryStore,
    private val deviceFeedback: DeviceFeedback,
    private val lastKnown: SettingsLastKnownCache,
) : ViewModel() {

    // Auth state
    val isLoggedIn: StateFlow<Boolean> = auth.isLoggedInFlow()

    // Preferences
    val dictionaryWords: StateFlow<List<String>> = dictionary.words
    val connectionMode: StateFlow<String?> = prefs.connectionModeState
    /**
     * Lazily starts reading prefs on the first collector and keeps reading until viewModelScope
     * ends. Until the stored value arrives, collectors see "en".
     */
    val language: StateFlow<String> = prefs.language
        .stateIn(viewModelScope, SharingStarted.Lazily, "en")
    /**
     * Collectors see "standard" until the stored value arrives. Sharing lasts for the life of
     * viewModelScope.
     */
    val textScale: StateFlow<String> = prefs.textScale
        .stateIn(viewModelScope, SharingStarted.Lazily, "standard")
    /**
     * Reads as false until the stored value arrives, so developer options stay hidden during that
     * window.
     */
    val developerMode: StateFlow<Boolean> = prefs.developerMode
        .stateIn(viewModelScope, SharingStarted.Lazily, false)
    val e2eEnabled: StateFlow<Boolean?> = prefs.e2eEnabledState
    private val _e2eBridgeUpgradeReady = MutableStateFlow(false)
    /**
     * Only this class sets the ready flag. Screens observe it through this read-only view.
     */
    val e2eBridgeUpgradeReady: StateFlow<Boolean> = _e2eBridgeUpgradeReady.asStateFlow()
    private val _e2eBridgeUpgradeChecking = MutableStateFlow(false)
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
    private var bridgeProbeAccount: String? = auth.currentUserId
    private val _codexProbeReachedServer = MutableStateFlow(false)
    val codexProbeReachedServer: StateFlow<Boolean> = _codexProbeReachedServer.asStateFlow()
    private val _codexLastCloudOnline = MutableStateFlow<Boolean?>(null)
    val codexLastCloudOnline: StateFlow<Boolean?> = _codexLastCloudOnline.asStateFlow()

    // Codex bridge presence.
    private val _codexBridgeOnline = MutableStateFlow(false)
    val codexBridgeOnline: StateFlow<Boolean> = _codexBridgeOnline.asStateFlow()

    /** Codex desktop liveness, forwarded from the presence store. */
    val codexDesktopAlive: StateFlow<Boolean> = codexDesktopPresence.desktopAlive

    // cc-bridge bound state.
    private val _ccBridgeBound = MutableStateFlow(false)
    val ccBridgeBound: StateFlow<Boolean> = _ccBridgeBound.asStateFlow()
    private val _codexBridgeBound = MutableStateFlow(false)
    /** Codex bridge bind state, kept apart from [ccBridgeBound]. */
    val codexBridgeBound: StateFlow<Boolean> = _codexBridgeBound.asStateFlow()

    init {
        viewModelScope.launch {
            // The field is seeded from currentUserId where it is declared, so it holds an account
            // before this collector delivers anything. Every later value, including null on
            // sign-out, overwrites it.
            auth.currentUserIdFlow.collect { userId ->
                bridgeProbeAccount = userId
            }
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

    private val _statusMessage = MutableStateFlow<String?>(null)
    val statusMessage: StateFlow<String?> = _statusMessage.asStateFlow()

    // Devices
    private val _devices = MutableStateFlow<List<Device>>(emptyList())
    val devices: StateFlow<List<Device>> = _devices.asStateFlow()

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
            auth.currentUserIdFlow.drop(1).collect { userId ->
                restoreLastKnown(userId)
            }
        }
    }

    private val _loginDevices = MutableStateFlow<List<LoginDevice>>(emptyList())
    val loginDevices: StateFlow<List<LoginDevice>> = _loginDevices.asStateFlow()

    val workSelection = api.workDevices.state

    private val _loginDevicesLoading = MutableStateFlow(false)
    val loginDevicesLoading: StateFlow<Boolean> = _loginDevicesLoading.asStateFlow()

    /** Error from the last login-devices fetch, kept apart from an empty list. */
    private val _loginDevicesError = MutableStateFlow<String?>(null)
    val loginDevicesError: StateFlow<String?> = _loginDevicesError.asStateFlow()

    /** Whether a /login-devices fetch has succeeded. */
    private val _loginDevicesHasSuccessfulLoad = MutableStateFlow(false)
    val loginDevicesHasSuccessfulLoad: StateFlow<Boolean> = _loginDevicesHasSuccessfulLoad.asStateFlow()

    /** The server's control device preference for the signed-in user. */
    private val _controlDevicePreference = MutableStateFlow<ControlDevicePreference?>(null)
    val controlDevicePreference: StateFlow<ControlDevicePreference?> = _controlDevicePreference.asStateFlow()

    /** `stableDeviceId` of the row a switch is in flight for. */
    private val _controlSwitchInProgress = MutableStateFlow<String?>(null)
    val controlSwitchInProgress: StateFlow<String?> = _controlSwitchInProgress.asStateFlow()

    val controlDeviceNameRevision = api.controlDeviceChanges

    /** Host-keyed rows for the Linked Computers grid. */
    private val _computerLinkRows = MutableStateFlow<Map<String, ComputerLinkRow>>(emptyMap())
    val computerLinkRows: StateFlow<Map<String, ComputerLinkRow>> = _computerLinkRows.asStateFlow()
    private val _computerLinkLoadFailed = MutableStateFlow(false)
    val computerLinkLoadFailed: StateFlow<Boolean> = _computerLinkLoadFailed.asStateFlow()
    private val _computerLinkEntries = MutableStateFlow<List<ComputerLinkEntry>>(emptyList())
    val computerLinkEntries: StateFlow<List<ComputerLinkEntry>> = _computerLinkEntries.asStateFlow()
    private val _computerLinkLoaded = MutableStateFlow(false)
    val computerLinkLoaded: StateFlow<Boolean> = _computerLinkLoaded.asStateFlow()
    private val _computerLinkActivity = MutableStateFlow(ComputerLinkActivityUi())
    val computerLinkActivity: StateFlow<ComputerLinkActivityUi> = _computerLinkActivity.asStateFlow()
    private val _killSwitch = MutableStateFlow(KillSwitchUi())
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
    }

    private val _passwordForm = MutableStateFlow<PasswordFormStatus>(PasswordFormStatus.Idle)
    val passwordForm: StateFlow<PasswordFormStatus> = _passwordForm.asStateFlow()
    private val _passwordCapability = MutableStateFlow(PasswordCapability.UNKNOWN)
    val passwordCapability: StateFlow<PasswordCapability> = _passwordCapability.asStateFlow()

    /** Whether the hardware section has anything to show: nothing while signed
     *  out, and assumed so until the device list has been fetched. */
    private val hasHardware: StateFlow<Boolean> = combine(
        _devices, auth.isLoggedInFlow(), _devicesFetched,
    ) { devices, loggedIn, fetched ->
        loggedIn && (!fetched || devices.isNotEmpty())
    }.stateIn(viewModelScope, SharingStarted.Lazily, false)

    private val _ringPreordered = MutableStateFlow(false)
    val ringPreordered: StateFlow<Boolean> = _ringPreordered.asStateFlow()
    private val _ringPreorderBusy = MutableStateFlow(false)
    val ringPreorderBusy: StateFlow<Boolean> = _ringPreorderBusy.asStateFlow()
    /**
     * Same event policy as takeover failures: no replay, and only the newest undelivered alert is
     * kept.
     */
    private val _ringPreorderAlert = MutableSharedFlow<String>(
        replay = 0,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val ringPreorderAlert: SharedFlow<String> = _ringPreorderAlert.asSharedFlow()

    /**
     * Same event policy: a login request emitted with no collector is dropped, and a burst keeps
     * only the newest one.
     */
    private val _loginRequest = MutableSharedFlow<String>(
        replay = 0,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val loginRequest: SharedFlow<String> = _loginRequest.asSharedFlow()

    /** Bind ids whose unbind is pending restore. */
    private val _pendingUnbinds = MutableStateFlow<List<String>>(emptyList())
    val pendingUnbinds: StateFlow<List<String>> = _pendingUnbinds.asStateFlow()

    private val _unbindBusy = MutableStateFlow(false)
    val unbindBusy: StateFlow<Boolean> = _unbindBusy.asStateFlow()

    private val _unbindError = MutableStateFlow<String?>(null)
    val unbindError: StateFlow<String?> = _unbindError.asStateFlow()

    /**
     * Same event policy as the other one-shot flows. The Int payload may itself be null.
     */
    private val _restoreToast = MutableSharedFlow<Int?>(
        replay = 0, extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val restoreToast: SharedFlow<Int?> = _restoreToast.asSharedFlow()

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

}
