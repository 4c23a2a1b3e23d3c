package com.belmevo.app.ui.settings

import androidx.lifecycle.ViewModel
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
import com.belmevo.app.data.local.AgentWorkDeviceStore
import com.belmevo.app.data.local.ChatMessageDao
import com.belmevo.app.data.local.DictionaryStore
import com.belmevo.app.data.local.PreferencesManager
import com.belmevo.app.data.model.ControlDevicePreference
import com.belmevo.app.data.model.DeviceInfo
import com.belmevo.app.data.model.LoginDevice
import com.belmevo.app.data.model.PendingUnbind
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.data.remote.SupabaseAuth
import com.belmevo.app.data.subscription.AccountSubscriptionState
import com.belmevo.app.data.subscription.SubscriptionAccount
import com.belmevo.app.data.subscription.SubscriptionRepository
import com.belmevo.app.ui.cc.AgentDisplayMode
import com.belmevo.app.ui.cc.CcEntryBus
import com.belmevo.app.ui.cc.CcPresenceStore
import com.belmevo.app.ui.codex.CodexDesktopPresenceStore
import com.belmevo.app.ui.codex.CodexEntryBus
import com.belmevo.app.ui.cursor.CursorSessionStore
import com.belmevo.app.websocket.ConnectionState
import com.belmevo.app.websocket.UnifiedWSManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

// 设置页的 ViewModel：持有连接、设备、配件、订阅、接管等状态。
class SettingsViewModel : ViewModel() {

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
    }

    /**
     * No lateinit field here is assigned at declaration. Each must be assigned before its first
     * read, or Kotlin throws UninitializedPropertyAccessException.
     */
    private lateinit var ccPresence: CcPresenceStore
    /**
     * Internal, so any code in the same module can read or reassign it, and the same
     * init-before-read rule applies there.
     */
    internal lateinit var auth: SupabaseAuth
    internal lateinit var api: QuanemexCloudAPI
    private lateinit var prefs: PreferencesManager
    private lateinit var wsManager: UnifiedWSManager
    // 本地聊天消息 DAO。
    private lateinit var chatMessageDao: ChatMessageDao
    private lateinit var bleManager: BleManager
    private lateinit var firmwareManager: FirmwareUpdateManager
    // 配件管理器。
    private lateinit var accessoryManager: QuanemexAccessoryManager
    // CLI Code 入口意图总线。
    private lateinit var ccEntryBus: CcEntryBus
    // Codex 入口意图总线，和 CLI Code 同模型。
    private lateinit var codexEntryBus: CodexEntryBus
    private lateinit var agentDisplayMode: AgentDisplayMode
    // Codex 桌面客户端在线 presence。
    private lateinit var codexDesktopPresence: CodexDesktopPresenceStore
    // E2E 客户端 keystore 操作入口。
    private lateinit var e2eKeyStore: E2EKeyStore
    internal lateinit var e2eCoordinator: E2EAccountCoordinator
    /**
     * Null until a job is stored. Replacing a Job reference does not cancel the earlier job, so a
     * running job keeps going unless it is cancelled explicitly.
     */
    internal var e2eBridgeRegistrationJob: Job? = null
    private lateinit var cursorSessionStore: CursorSessionStore
    internal lateinit var voiceVault: AccountVoiceVault
    private lateinit var accountIsolation: AccountIsolationPurge
    /**
     * Long counter that starts at 0.
     */
    private var accountEpoch = 0L

    /**
     * Int counter that starts at 0. Past Int.MAX_VALUE it wraps to negative, so ordering
     * comparisons break after a wrap while equality checks still hold.
     */
    private var activityGeneration = 0
    private var capabilityUid: String? = null
    // 订阅仓库。
    private lateinit var subscriptions: SubscriptionRepository
    // 登录门闸辅助类。
    internal lateinit var connectionGate: ConnectionGate
    // 语音词典云同步入口。
    private lateinit var dictionary: DictionaryStore
    // 蓝牙反馈发声 helper。
    private lateinit var deviceFeedback: DeviceFeedback
    // 设置页上次已知状态缓存（见 SettingsLastKnownCache）。
    internal lateinit var lastKnown: SettingsLastKnownCache

    // ── StateFlows ──
    private lateinit var isLoggedIn: StateFlow<Boolean>

    // 云端字典词表。
    private lateinit var dictionaryWords: StateFlow<List<String>>
    private lateinit var connectionMode: StateFlow<String>
    private lateinit var language: StateFlow<String>
    private lateinit var textScale: StateFlow<String>

    // 开发者模式开关。
    private lateinit var developerMode: StateFlow<Boolean>

    // E2E 端到端加密开关。
    private lateinit var e2eEnabled: StateFlow<Boolean>
    /**
     * The mutable flow is internal while its read-only twin below is private, so module code can
     * write the value directly without going through this class.
     */
    internal lateinit var _e2eBridgeUpgradeReady: MutableStateFlow<Boolean>
    private lateinit var e2eBridgeUpgradeReady: StateFlow<Boolean>
    internal lateinit var _e2eBridgeUpgradeChecking: MutableStateFlow<Boolean>
    private lateinit var e2eBridgeUpgradeChecking: StateFlow<Boolean>

    // WS 连接状态 + 重连尝试次数
    private lateinit var wsConnectionState: StateFlow<ConnectionState>
    private lateinit var reconnectAttempt: StateFlow<Int>

    // 通道卡片 StateFlows
    private lateinit var activatedModes: StateFlow<Set<String>>
    private lateinit var availableModes: StateFlow<Set<String>>
    private lateinit var confirmedMode: StateFlow<String>
    private lateinit var pluginConnected: StateFlow<Boolean>
    private lateinit var isReadOnly: StateFlow<Boolean>

    // CLI Code 在线状态、最近一次云端在线值、探测是否拿到过服务端结果
    private lateinit var ccBridgeOnline: StateFlow<Boolean>
    /**
     * Nullable Boolean, so it has three states. A null must be handled apart from false.
     */
    private lateinit var ccLastCloudOnline: StateFlow<Boolean?>
    private lateinit var ccProbeReachedServer: StateFlow<Boolean>
    // 桥在线探测的账号标识与代际。
    internal var bridgeProbeAccount: String? = null
    /**
     * Starts at 0 with no account set.
     */
    internal var bridgeProbeGeneration: Long = 0L
    // Codex 通道镜像 CC 的 ccProbeReachedServer + ccLastCloudOnline
    internal lateinit var _codexProbeReachedServer: MutableStateFlow<Boolean>
    private lateinit var codexProbeReachedServer: StateFlow<Boolean>
    private lateinit var _codexLastCloudOnline: MutableStateFlow<Boolean?>
    private lateinit var codexLastCloudOnline: StateFlow<Boolean?>
    private lateinit var _codexBridgeOnline: MutableStateFlow<Boolean>
    private lateinit var codexBridgeOnline: StateFlow<Boolean>
    /**
     * Null until an expiry job is stored. Reassigning it leaves any earlier job running unless
     * that job is cancelled.
     */
    private var codexProbeExpiry: Job? = null
    /**
     * Long request counter that starts at 0.
     */
    private var codexProbeRequest = 0L

    // Codex 桌面端在线状态。
    private lateinit var codexDesktopAlive: StateFlow<Boolean>

    // CLI Code / Codex 两个通道的桥绑定状态。
    private lateinit var _ccBridgeBound: MutableStateFlow<Boolean>
    private lateinit var ccBridgeBound: StateFlow<Boolean>
    private lateinit var _codexBridgeBound: MutableStateFlow<Boolean>
    private lateinit var codexBridgeBound: StateFlow<Boolean>
    // Agent 工作模式。
    private lateinit var agentMode: StateFlow<String>

    // ── BLE StateFlows ──
    private lateinit var bleState: StateFlow<BleConnectionState>
    private lateinit var bleBattery: StateFlow<Int>
    private lateinit var bleRssi: StateFlow<Int>
    private lateinit var bleDeviceName: StateFlow<String>
    private lateinit var bleFirmware: StateFlow<String>
    // 固件更新状态。
    private lateinit var firmwareUpdate: StateFlow<FirmwareUpdateUiState>

    // ── BLE multi-device StateFlows ──
    private lateinit var discoveredDevices: StateFlow<List<DiscoveredDevice>>
    private lateinit var isDiscovering: StateFlow<Boolean>
    private lateinit var bleBindingStatus: StateFlow<BleBindingStatus>

    // ── Accessories StateFlows ──
    private lateinit var accessories: StateFlow<List<AccessoryRecord>>
    private lateinit var discoveredAccessories: StateFlow<List<DiscoveredAccessory>>
    private lateinit var selectedAccessoryAddress: StateFlow<String?>
    private lateinit var isAccessoryDiscovering: StateFlow<Boolean>
    private lateinit var accessoryEnrollmentError: StateFlow<String>
    private lateinit var accessoryStatuses: StateFlow<List<AccessoryStatusSnapshot>>
    private lateinit var accessoryMetadataCollision: StateFlow<AccessoryMetadataCollision?>
    // 本机持有的硬件设备 ID。
    private lateinit var heldHardwareId: StateFlow<String?>
    private lateinit var takenOverNotice: StateFlow<Boolean>
    private lateinit var foreignHardwareEncountered: StateFlow<Boolean>
    // 非 null = 接管进行中。
    private lateinit var _takeoverInProgress: MutableStateFlow<String?>
    /**
     * Read-only view of _takeoverInProgress. Collectors see a non-null value while a takeover
     * runs.
     */
    private lateinit var takeoverInProgress: StateFlow<String?>

    // 接管失败的一次性事件。
    private lateinit var _takeoverFailed: MutableSharedFlow<String>
    private lateinit var takeoverFailed: SharedFlow<String>

    // 订阅状态
    private lateinit var subscriptionState: StateFlow<AccountSubscriptionState>

    // 账号统计
    private lateinit var _accountStats: MutableStateFlow<QuanemexCloudAPI.AccountStats?>
    /**
     * Nullable, so null and loaded stats are separate cases. _accountStatsFailed carries failure
     * as its own flag.
     */
    private lateinit var accountStats: StateFlow<QuanemexCloudAPI.AccountStats?>
    private lateinit var _accountStatsFailed: MutableStateFlow<Boolean>
    private lateinit var accountStatsFailed: StateFlow<Boolean>
    private var statsJob: Job? = null
    /**
     * Epoch-ms style timestamp that starts at 0L.
     */
    private var lastStatsOkAtMs: Long = 0L

    // 操作状态
    private lateinit var _isLoading: MutableStateFlow<Boolean>
    private lateinit var isLoading: StateFlow<Boolean>
    /**
     * Internal, so status text can be set from elsewhere in the module, not only here.
     */
    internal lateinit var _statusMessage: MutableStateFlow<String>
    private lateinit var statusMessage: StateFlow<String>
    /**
     * Null until a dismiss job is stored. A new assignment does not cancel the previous job by
     * itself.
     */
    private var statusDismissJob: Job? = null

    // 设备列表
    private lateinit var _devices: MutableStateFlow<List<DeviceInfo>>
    private lateinit var devices: StateFlow<List<DeviceInfo>>
    private lateinit var _devicesLoading: MutableStateFlow<Boolean>
    private lateinit var devicesLoading: StateFlow<Boolean>
    private lateinit var _devicesFetched: MutableStateFlow<Boolean>
    private lateinit var devicesFetched: StateFlow<Boolean>
    private var devicesJob: Job? = null

    // 登录设备（登录与安全栏）
    internal lateinit var _loginDevices: MutableStateFlow<List<LoginDevice>>
    private lateinit var loginDevices: StateFlow<List<LoginDevice>>
    internal var loginDevicesOwner: SubscriptionAccount? = null
    // 当前工作设备选择。
    private lateinit var workSelection: StateFlow<AgentWorkDeviceStore.Selection>
    internal lateinit var _loginDevicesLoading: MutableStateFlow<Boolean>
    private lateinit var loginDevicesLoading: StateFlow<Boolean>

    // 登录设备拉取失败的错误提示和是否成功加载过的标志
    internal lateinit var _loginDevicesError: MutableStateFlow<String>
    private lateinit var loginDevicesError: StateFlow<String>
    internal lateinit var _loginDevicesHasSuccessfulLoad: MutableStateFlow<Boolean>
    private lateinit var loginDevicesHasSuccessfulLoad: StateFlow<Boolean>

    // 控制设备选择。
    internal lateinit var _controlDevicePreference: MutableStateFlow<ControlDevicePreference>
    private lateinit var controlDevicePreference: StateFlow<ControlDevicePreference>
    internal lateinit var _controlSwitchInProgress: MutableStateFlow<String?>
    private lateinit var controlSwitchInProgress: StateFlow<String?>

    // 控制设备名称的修订号。
    private lateinit var controlDeviceNameRevision: StateFlow<Long>

    // 手机↔电脑连接开关。
    internal lateinit var _computerLinkRows: MutableStateFlow<Map<String, ComputerLinkSwitchRow>>
    private lateinit var computerLinkRows: StateFlow<Map<String, ComputerLinkSwitchRow>>
    internal lateinit var _computerLinkLoadFailed: MutableStateFlow<Boolean>
    private lateinit var computerLinkLoadFailed: StateFlow<Boolean>
    internal lateinit var _computerLinkEntries: MutableStateFlow<List<PhoneComputerLinkEntry>>
    private lateinit var computerLinkEntries: StateFlow<List<PhoneComputerLinkEntry>>
    /**
     * Int counter, internal, starting at 0. It can be bumped from other files in the module.
     */
    internal var computerLinkGeneration = 0
    // 已拿到服务端首帧结果 = true。
    internal lateinit var _computerLinkLoaded: MutableStateFlow<Boolean>
    private lateinit var computerLinkLoaded: StateFlow<Boolean>
    private lateinit var _computerLinkActivity: MutableStateFlow<ComputerLinkActivityUi?>
    private lateinit var computerLinkActivity: StateFlow<ComputerLinkActivityUi?>

    // 总开关状态。
    internal lateinit var _killSwitch: MutableStateFlow<KillSwitchUi>
    private lateinit var killSwitch: StateFlow<KillSwitchUi>

    // 正在吊销中的 session id 集合，防重复点。
    private lateinit var _revokeInProgress: MutableStateFlow<Set<String>>
    /**
     * Equality-based like every StateFlow here. Only a set with different contents notifies the
     * UI.
     */
    private lateinit var revokeInProgress: StateFlow<Set<String>>

    // 改密表单状态与改密能力。
    private lateinit var _passwordForm: MutableStateFlow<PasswordFormStatus>
    private lateinit var passwordForm: StateFlow<PasswordFormStatus>
    private lateinit var _passwordCapability: MutableStateFlow<PasswordCapability>
    private lateinit var passwordCapability: StateFlow<PasswordCapability>

    // 用户是否已绑定硬件。
    private lateinit var hasHardware: StateFlow<Boolean>

    // Ring 预购：设置页按钮态。
    internal lateinit var _ringPreordered: MutableStateFlow<Boolean>
    private lateinit var ringPreordered: StateFlow<Boolean>
    private lateinit var _ringPreorderBusy: MutableStateFlow<Boolean>
    private lateinit var ringPreorderBusy: StateFlow<Boolean>
    private lateinit var _ringPreorderAlert: MutableSharedFlow<RingPreorderAlert>
    private lateinit var ringPreorderAlert: SharedFlow<RingPreorderAlert>

    // 触发登录流程的一次性事件。
    private lateinit var _loginRequest: MutableSharedFlow<Unit>
    private lateinit var loginRequest: SharedFlow<Unit>

    // 待解绑列表与解绑操作状态。
    private lateinit var _pendingUnbinds: MutableStateFlow<List<PendingUnbind>>
    private lateinit var pendingUnbinds: StateFlow<List<PendingUnbind>>
    /**
     * False until set. The flag does not change again on its own.
     */
    private var pendingUnbindsLoadedOnce = false
    private lateinit var _unbindBusy: MutableStateFlow<Boolean>
    private lateinit var unbindBusy: StateFlow<Boolean>
    private lateinit var _unbindError: MutableStateFlow<String>
    private lateinit var unbindError: StateFlow<String>

    // 恢复账户完成后发一次性 toast 事件。
    internal lateinit var _restoreToast: MutableSharedFlow<String>
    /**
     * Read-only view of the internal _restoreToast, which other module code can emit into.
     */
    private lateinit var restoreToast: SharedFlow<String>

    // 退出登录进行中，期间控件禁用防止重复点击。
    private lateinit var _signingOut: MutableStateFlow<Boolean>
    private lateinit var signingOut: StateFlow<Boolean>
}
