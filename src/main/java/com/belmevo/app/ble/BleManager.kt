package com.belmevo.app.ble

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.ParcelUuid
import android.os.SystemClock
import android.util.Log

import androidx.core.content.ContextCompat

import com.belmevo.app.audio.SttUploader
import com.belmevo.app.audio.WavEncoder
import com.belmevo.app.data.model.DeviceInfo
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.data.remote.SupabaseAuth
import com.belmevo.app.voice.ExternalAudioTarget
import com.belmevo.app.voice.VoiceCaptureManager
import com.belmevo.app.websocket.UnifiedWSManager

import dagger.hilt.android.qualifiers.ApplicationContext

import java.util.UUID
import java.util.concurrent.CancellationException

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * BLE Manager — handles scanning, connection, hardware ownership, heartbeat and audio transfer.
 */
@Singleton
class BleManager @Inject constructor(
    @ApplicationContext private val context: Context,
    internal val cloudAPI: QuanemexCloudAPI,
    private val wsManager: UnifiedWSManager,
    private val stt: SttUploader,
    private val voiceCapture: VoiceCaptureManager,
    private val auth: SupabaseAuth,
    private val feedback: DeviceFeedback,
) {
    /**
     * Persistent store for the auto-connect target address, the cached address-to-hardware-id map,
     * account bindings and per-account foreign-device blocks; several methods below write through
     * to it so that state survives process death.
     */
    private val bindingStore = BleBindingStore(context)

    // ── Public state ────────────────────────────────────────────────────
    private val _connectionState = MutableStateFlow(BleConnectionState.IDLE)
    /**
     * IDLE means nothing is attempted; DISCONNECTED means a reconnect may be pending; SCANNING,
     * CONNECTING and CONNECTED follow the scan/connect path. CONNECTED is only set by
     * authorizeHardware, so a raw GATT link that has not passed ownership never reports it.
     */
    val connectionState: StateFlow<BleConnectionState> = _connectionState.asStateFlow()

    /**
     * One-slot extra buffer so tryEmit from the notification thread succeeds without a suspending
     * collector; a second play request arriving before a collector takes the first is dropped.
     */
    private val _playRequests = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val playRequests: SharedFlow<Unit> = _playRequests.asSharedFlow()

    /**
     * Battery, charging and recording values come only from parsed heartbeat notifications and are
     * reset to null/false on each new connection and on disconnect.
     */
    private val _batteryPercent = MutableStateFlow<Int?>(null)
    val batteryPercent: StateFlow<Int?> = _batteryPercent.asStateFlow()

    private val _batteryMillivolts = MutableStateFlow<Int?>(null)
    val batteryMillivolts: StateFlow<Int?> = _batteryMillivolts.asStateFlow()

    private val _isCharging = MutableStateFlow(false)
    val isCharging: StateFlow<Boolean> = _isCharging.asStateFlow()

    private val _rssi = MutableStateFlow<Int?>(null)
    val rssi: StateFlow<Int?> = _rssi.asStateFlow()

    private val _deviceName = MutableStateFlow<String?>(null)
    val deviceName: StateFlow<String?> = _deviceName.asStateFlow()

    private val _isDeviceRecording = MutableStateFlow(false)
    val isDeviceRecording: StateFlow<Boolean> = _isDeviceRecording.asStateFlow()

    /**
     * Device-information strings filled by the post-authorization read chain; feedback support,
     * shutdown support and firmware targeting are all gated on the hardware revision read here.
     */
    private val _firmwareVersion = MutableStateFlow<String?>(null)
    val firmwareVersion: StateFlow<String?> = _firmwareVersion.asStateFlow()
    private val _hardwareRevision = MutableStateFlow<String?>(null)
    val hardwareRevision: StateFlow<String?> = _hardwareRevision.asStateFlow()
    private val _modelNumber = MutableStateFlow<String?>(null)
    val modelNumber: StateFlow<String?> = _modelNumber.asStateFlow()

    /** Latest Add Device scan results. Cleared when a discovery scan starts. */
    private val _discoveredDevices = MutableStateFlow<List<DiscoveredDevice>>(emptyList())
    val discoveredDevices: StateFlow<List<DiscoveredDevice>> = _discoveredDevices.asStateFlow()
    private val _isDiscovering = MutableStateFlow(false)
    val isDiscovering: StateFlow<Boolean> = _isDiscovering.asStateFlow()

    /** Hardware id read from the connected pendant; null when not held. Drives the presence release. */
    private val _hardwareIdFlow = MutableStateFlow<String?>(null)
    val hardwareIdFlow: StateFlow<String?> = _hardwareIdFlow.asStateFlow()

    /** Set when this device was released for another phone; cleared via [clearTakenOverNotice]. */
    private val _takenOverNotice = MutableStateFlow(false)
    val takenOverNotice: StateFlow<Boolean> = _takenOverNotice.asStateFlow()
    fun clearTakenOverNotice() { _takenOverNotice.value = false }

    /** True once a pendant bound to another account has been seen. */
    private val _foreignHardwareEncountered = MutableStateFlow(false)
    val foreignHardwareEncountered: StateFlow<Boolean> = _foreignHardwareEncountered.asStateFlow()

    /** Set when a pendant bound to another account is newly encountered; cleared via
     *  [clearForeignDeviceAlert]. */
    private val _foreignDeviceAlert = MutableStateFlow(false)
    val foreignDeviceAlert: StateFlow<Boolean> = _foreignDeviceAlert.asStateFlow()
    fun clearForeignDeviceAlert() { _foreignDeviceAlert.value = false }

    /** User-requested disconnect. Skips the reconnect loop so the device stays
     *  disconnected until the user explicitly reconnects. */
    @Volatile internal var userRequestedDisconnect: Boolean = false

    /** Set when the connected pendant is owned by a different account; stops all scanning
     *  until a scan is explicitly requested again (e.g. `enableBLE()`). */
    @Volatile private var bleDisabledForAccount: Boolean = false

    // ── Binding status ──────────────────────────────────────────────────

    private val _bindingStatus = MutableStateFlow<BleBindingStatus?>(null)
    /**
     * Null when no binding step is in progress; resetBindingResolution writes the status it is
     * given, and authorizeHardware clears it.
     */
    val bindingStatus: StateFlow<BleBindingStatus?> = _bindingStatus.asStateFlow()

    /** True while the holder gate reports the cached pendant as held by another phone. */
    internal val _heldByOtherPhone = MutableStateFlow(false)
    val heldByOtherPhone: StateFlow<Boolean> = _heldByOtherPhone.asStateFlow()

    /**
     * SupervisorJob keeps one failing coroutine (presence, retry, polling) from cancelling the
     * others; the scope is never cancelled, matching the singleton lifetime.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    private val bluetoothManager = ContextCompat.getSystemService(context, BluetoothManager::class.java)
    private val assembler = BleAudioAssembler()
    private val opusDecoder = OpusFrameDecoder()

    /**
     * Only set by startScan; stopScan uses it to stop the same scanner instance the auto-connect
     * callback was registered on.
     */
    @Volatile private var scanner: BluetoothLeScanner? = null
    @Volatile private var isScanning = false
    /**
     * The current connection. Every GATT callback compares its gatt argument to this field and
     * returns on mismatch, which is how events from a closed or replaced connection are ignored.
     */
    @Volatile private var gatt: BluetoothGatt? = null
    /** Existing owned pendant knowledge. */
    @Volatile internal var connectionPurpose: BleConnectionPurpose = BleConnectionPurpose.AUTOMATIC_RECONNECT
    /** Target address used for auto-connect. Locked only after the current account's
     *  ownership of the connected hardware has been verified. */
    @Volatile private var targetAddress: String? = bindingStore.targetAddress()

    /**
     * Wires the feedback helper for the singleton's lifetime: reply arrivals from the websocket go
     * to feedback, and every feedback event is turned into a haptic write through sendFeedback.
     */
    init {
        wsManager.setAccessoryReplyFeedback(feedback::replyArrived)
        scope.launch { feedback.events.collect { sendFeedback(it) } }
    }

    /** True from the moment a connect starts until GATT reports connected/disconnected.
     *  Guards against duplicate `connectGatt` calls from repeated scan results. */
    @Volatile internal var connecting: Boolean = false
    /**
     * Address of the device passed to connectToDevice; used to cache the hardware id, lock the
     * target, register foreign devices and build firmware targets.
     */
    @Volatile private var connectedAddress: String? = null

    /**
     * Pairing status from the latest CHAR_PAIRING read, filtered through freshPairing against
     * expiredPairingNonce; it is fed into BleBindingPolicy.decide.
     */
    @Volatile private var pairingStatus: BlePairingStatus? = null
    /**
     * Hardware id read on the current connection; null until that read succeeds, and
     * currentResolutionTicket returns null while it is null.
     */
    @Volatile private var hardwareId: String? = null
    /** Incremented each time hardware is authorized on a GATT connection. */
    private var connectionGeneration: Long = 0
    /**
     * Gate for everything after ownership: notifications, RSSI reads, feedback, shutdown and
     * firmware targeting all check it. Set only in authorizeHardware and cleared only by
     * resetBindingResolution.
     */
    @Volatile private var hardwareAuthorized: Boolean = false
    /**
     * Device list cached with the account id it was fetched for, so a retry or pairing re-read for
     * the same account skips the cloud fetch; set to null to force a fresh fetch.
     */
    @Volatile private var ownershipDevices: Pair<String?, List<DeviceInfo>>? = null
    /**
     * Incremented on every resetBindingResolution; it is part of each resolution ticket, so
     * bumping it makes all in-flight ownership coroutines stale.
     */
    @Volatile private var ownershipGeneration: Long = 0
    @Volatile private var ownershipRetryAttempt = 0
    @Volatile private var ownershipJob: Job? = null
    @Volatile internal var ownershipRetryJob: Job? = null
    private var pairingPollJob: Job? = null
    /**
     * True only after the heartbeat CCCD write succeeds; RSSI polling and feedback writes wait for
     * it.
     */
    @Volatile private var notificationsReady = false
    /**
     * Set while the pairing-completion opcode write is in flight; onCharacteristicWrite uses it to
     * tell that write apart from other control writes before continuing the device-info chain.
     */
    @Volatile private var pairingCompletionWritePending = false
    /** Only one feedback write may be in flight; newer feedback is dropped while one is pending. */
    @Volatile private var feedbackWritePending = false
    /**
     * Pairing nonce that the cloud reported as expired; passed to freshPairing on later pairing
     * reads and cleared by resetBindingResolution.
     */
    @Volatile private var expiredPairingNonce: String? = null

    // ── Presence heartbeat ────────────────────────────────
    private var presenceJob: Job? = null

    /**
     * Replaces any running heartbeat. The loop polls devicePresence every PRESENCE_HEARTBEAT_MS
     * (20 s) while CONNECTED and not disabled for the account. Network errors are logged and the
     * loop keeps going, so only an explicit negative answer triggers a handoff.
     */
    private fun startPresenceHeartbeat(hwId: String) {
        presenceJob?.cancel()
        presenceJob = scope.launch {
            while (_connectionState.value == BleConnectionState.CONNECTED && !bleDisabledForAccount) {
                try {
                    val result = cloudAPI.devicePresence(hwId)
                    // Either the cloud says this phone is no longer holder, or another phone asked
                    // for a release; both raise the taken-over notice and drop the link.
                    if (!result.stillHolder || result.releaseRequested) {
                        Log.d(TAG, "presence: releasing $hwId (stillHolder=${result.stillHolder}, releaseRequested=${result.releaseRequested})")
                        _takenOverNotice.value = true
                        // userDisconnectForHandoff cancels presenceJob, which is this coroutine,
                        // so the return right after it is what ends the loop cleanly.
                        userDisconnectForHandoff()
                        return@launch
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "presence heartbeat failed: ${e.message}")
                }
                delay(PRESENCE_HEARTBEAT_MS)
            }
        }
    }

    /**
     * Cancels the heartbeat loop and sends a single release for the held id. Clearing
     * _hardwareIdFlow first means a second call finds null and sends no second release.
     */
    private fun stopPresenceHeartbeat() {
        presenceJob?.cancel()
        presenceJob = null
        // Best-effort server-side release. The local flow is cleared before the request
        // so a slow call can't hold up a handoff.
        _hardwareIdFlow.value?.let { hwId ->
            _hardwareIdFlow.value = null
            scope.launch {
                runCatching { cloudAPI.releaseDevicePresence(hwId) }
                    .onFailure { Log.w(TAG, "releaseDevicePresence($hwId) failed: ${it.message}") }
            }
        }
    }

    /** Drops the link so another phone can claim this device, keeping the persisted target. */
    private fun userDisconnectForHandoff() {
        // Setting this before closeGatt keeps handleDisconnected and scheduleReconnect from
        // restarting the scan; the persisted target and binding are left intact, so a later
        // startScanAndConnect can reclaim the pendant.
        userRequestedDisconnect = true
        reconnectJob?.cancel()
        reconnectJob = null
        stopScan()
        closeGatt()
        BleForegroundService.stop(context)
        _connectionState.value = BleConnectionState.IDLE
        _isDeviceRecording.value = false
        stopPresenceHeartbeat()
    }

    /** Handles a `device_release` push: disconnects if it targets the held hardware id. */
    fun handleDeviceReleasePush(hwId: String) {
        // Nothing is held, so the push cannot target this phone.
        val holding = _hardwareIdFlow.value ?: return
        // Hardware ids are compared case-insensitively because hex ids may differ in letter case
        // between the push and the local read.
        if (!holding.equals(hwId, ignoreCase = true)) {
            Log.d(TAG, "device_release for $hwId ignored — not the holder (holding $holding)")
            return
        }
        // A matching push while not CONNECTED is ignored, leaving the held id and any pending
        // connect untouched.
        if (_connectionState.value == BleConnectionState.CONNECTED) {
            Log.d(TAG, "device_release for $hwId — releasing for handoff")
            _takenOverNotice.value = true
            userDisconnectForHandoff()
        }
    }

    /**
     * Exponent input for scheduleReconnect's backoff; reset to 0 on every explicit start and on
     * successful authorization.
     */
    private var reconnectAttempt = 0
    private var reconnectJob: Job? = null
    /** Watchdog for an audio stream that never reaches END. */
    private var audioTimeoutJob: Job? = null
    /** Grace period after a GATT connect during which incoming play requests
     *  are treated as stale, so replayed control bytes after a reconnect
     *  don't auto-play the last answer. */
    @Volatile private var connectedAtElapsedMs: Long = 0L

    private var rssiJob: Job? = null
    /** Discovery-mode scan state — separate from the auto-connect `scanner`. Stopped on
     *  timeout, on sheet dismiss or on connect. */
    @Volatile private var isDiscoveryScanning: Boolean = false
    private var discoveryTimeoutJob: Job? = null
    /** External audio target created at audio START, consumed at END.
     *  Null when no audio recording is in progress. */
    private var legacyAudioTarget: ExternalAudioTarget? = null

    private var holderGateJob: Job? = null
    /** Rate-limit state for the owned-device holder gate. */
    @Volatile internal var holderGateBlockedHwId: String? = null
    @Volatile internal var holderGateBlockedUntilMs: Long = 0L

    /**
     * Builds the Add Device list. Each result is upserted by address: a device already listed is
     * replaced in place, keeping list order, and a new one is appended, so the list holds one
     * entry per address with the latest RSSI and flags.
     */
    private val discoveryCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val device = result.device ?: return
            val name = safeDeviceName(device)
            // Pairing advertisement service data, if the pendant is in its pairing window.
            val mfrBytes = result.scanRecord?.getServiceData(ParcelUuid(BleGattProfile.PAIRING_ADVERTISEMENT))

            val stableId = device.address
            val rssi = result.rssi
            val label = deviceDisplayName(device.address, name)
            val isPairable = BleBindingPolicy.isPairableAdvertisement(mfrBytes)
            // Known means the address matches the persisted auto-connect target; connectToAddress
            // lets known devices bind without the pairing advertisement.
            val isKnown = targetAddress.equals(device.address, ignoreCase = true)

            val discovered = DiscoveredDevice(
                address = stableId,
                name = name,
                rssi = rssi,
                displayName = label,
                isPairable = isPairable,
                isKnown = isKnown,
            )

            val current = _discoveredDevices.value
            val existingIdx = current.indexOfFirst { it.address == discovered.address }
            val next = if (existingIdx >= 0) {
                current.toMutableList().also { it[existingIdx] = discovered }
            } else {
                current + discovered
            }
            _discoveredDevices.value = next
        }
        // A failed discovery clears both flags so the UI stops showing a spinner and
        // startDeviceDiscovery can be called again.
        override fun onScanFailed(errorCode: Int) {
            Log.e(TAG, "Discovery scan failed: $errorCode")
            isDiscoveryScanning = false
            _isDiscovering.value = false
        }
    }

    // ── Scan callback ───────────────────────────────────────────────────

    private val scanCallback = object : ScanCallback() {
        // Auto-connect path. Results are dropped while a connect is already starting, when the
        // address is not the target, or when the address is blocked as foreign for the current
        // account. Devices with a cached hardware id go through a cloud holder gate before
        // connecting; devices without one connect directly and rely on the post-GATT ownership
        // check.
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val device = result.device ?: return
            // Repeated scan results keep arriving until stopScan takes effect; this flag stops
            // them from starting a second connectGatt.
            if (connecting) return
            if (!BleTargetSelector.shouldAutoConnect(device.address, targetAddress)) {
                Log.d(TAG, "Skipping ${safeDeviceName(device)} (${device.address}) — waiting for target $targetAddress")
                return
            }
            if (bindingStore.isForeignBlocked(auth.currentUserId, device.address)) {
                _foreignHardwareEncountered.value = true
                Log.d(TAG, "Skipping ${safeDeviceName(device)} (${device.address}) — owned by another account")
                return
            }
            val cachedId = bindingStore.hardwareIdForAddress(device.address)
            if (cachedId == null) {
                Log.d(TAG, "Found device ${safeDeviceName(device)} — connecting")
                // No cached hardware id: connect and let the post-GATT ownership check decide.
                stopScan()
                connectToDevice(device)
                return
            }

            // Wall-clock time, matching holderGateBlockedUntilMs, which is also set from
            // System.currentTimeMillis.
            val now = System.currentTimeMillis()
            if (cachedId.equals(holderGateBlockedHwId, ignoreCase = true) &&
                now < holderGateBlockedUntilMs) return
            // Only one holder check runs at a time; results arriving during it are dropped rather
            // than queued.
            if (holderGateJob?.isActive == true) return
            holderGateJob = scope.launch {
                // Ask the cloud whether another phone holds this pendant before connecting.
                val heldElsewhere = try {
                    !cloudAPI.devicePresence(cachedId).stillHolder
                } catch (e: CancellationException) {
                    // Rethrown so cancelling holderGateJob (connectToAddress does this) actually
                    // stops the coroutine instead of being logged as a check failure.
                    throw e
                } catch (e: Exception) {
                    Log.w(TAG, "holder check failed: ${e.message}")
                    false
                }
                if (heldElsewhere) {
                    // Blocks further checks for this id for HOLDER_GATE_RECHECK_MS; for example, a
                    // refusal at t=100000 ignores results until t=110000.
                    holderGateBlockedHwId = cachedId
                    holderGateBlockedUntilMs = System.currentTimeMillis() + HOLDER_GATE_RECHECK_MS
                    _heldByOtherPhone.value = true
                    return@launch
                }
                holderGateBlockedHwId = null
                holderGateBlockedUntilMs = 0L
                _heldByOtherPhone.value = false
                // State may have changed during the cloud call: another path may have started
                // connecting or the user may have disconnected.
                if (connecting || userRequestedDisconnect) return@launch
                stopScan()
                connectToDevice(device)
            }
        }
        // Scan failure goes through the normal backoff, so a persistent failure retries with
        // growing delays up to MAX_RECONNECT_DELAY_MS.
        override fun onScanFailed(errorCode: Int) {
            Log.e(TAG, "Scan failed: $errorCode")
            isScanning = false
            _connectionState.value = BleConnectionState.DISCONNECTED
            scheduleReconnect()
        }
    }

    // ── GATT callback ───────────────────────────────────────────────────

    private val gattCallback = object : BluetoothGattCallback() {

        // State-machine rules:
        //  - On disconnect, close + schedule reconnect.
        //  - On connect, DISCOVER SERVICES before reading the hardware id.
        //  - On services discovered, kick off the hardware-id read (which
        //    chains to pairing → ownership → device info → notifications).
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            // Ignores callbacks from a GATT object that closeGatt has already replaced or cleared.
            if (gatt != this@BleManager.gatt) return
            when (newState) {
                BluetoothProfile.STATE_DISCONNECTED -> {
                    Log.d(TAG, "GATT disconnected (status=$status)")
                    connecting = false
                    handleDisconnected()
                }
                BluetoothProfile.STATE_CONNECTED -> {
                    Log.d(TAG, "GATT connected (status=$status) — discovering services")
                    // Cleared on both outcomes so a later scan result or connectToAddress is not
                    // blocked forever.
                    connecting = false
                    // Stamp immediately so the post-connect grace window covers replayed play requests.
                    connectedAtElapsedMs = SystemClock.elapsedRealtime()
                    // Service discovery must finish before any characteristic can be looked up;
                    // onServicesDiscovered continues the chain.
                    safeGatt { gatt.discoverServices() }
                }
            }
        }

        override fun onReadRemoteRssi(gatt: BluetoothGatt, rssi: Int, status: Int) {
            if (gatt != this@BleManager.gatt || status != BluetoothGatt.GATT_SUCCESS) return
            _rssi.value = rssi
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            if (gatt != this@BleManager.gatt) return
            // A failed discovery only logs; the link stays open with no further steps until it
            // drops or retryHardwareVerification is called.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.w(TAG, "Service discovery failed: $status")
                return
            }
            val service = gatt.getService(BleGattProfile.SERVICE) ?: run {
                Log.w(TAG, "Quanemex service not found on device")
                return
            }
            val idChar = service.getCharacteristic(BleGattProfile.CHAR_HARDWARE_ID)
            if (idChar == null) {
                Log.w(TAG, "hardware_id characteristic missing — cannot verify ownership")
                // Without a hardware id ownership cannot be decided, so this goes straight to
                // failVerification instead of reading pairing status.
                failVerification("hardware_id characteristic missing")
                return
            }
            // Starts the chain; the result arrives in onCharacteristicRead under CHAR_HARDWARE_ID.
            safeGatt { gatt.readCharacteristic(idChar) }
        }

        override fun onCharacteristicRead(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            status: Int,
        ) {
            if (gatt != this@BleManager.gatt) return
            // Legacy (API <33) path. API 33+ routes through the new overload
            // below; both handlers contain the same logic.
            when (characteristic.uuid) {
                BleGattProfile.CHAR_HARDWARE_ID -> {
                    if (status == BluetoothGatt.GATT_SUCCESS) handleHardwareId(characteristic.value)
                    readPairingThenResolve(gatt)
                }
                BleGattProfile.CHAR_PAIRING -> {
                    if (status == BluetoothGatt.GATT_SUCCESS) handlePairingStatus(characteristic.value)
                    // Also reached from the pairing poll once a second, which is how a pairing
                    // hold pressed while waiting leads to a new ownership decision.
                    resolveHardwareOwnership(gatt)
                }
                BleGattProfile.CHAR_FIRMWARE_REV -> {
                    if (status == BluetoothGatt.GATT_SUCCESS) handleFirmware(characteristic.value)
                    readHardwareRevisionThenNotify(gatt)
                }
                BleGattProfile.CHAR_HARDWARE_REV -> {
                    if (status == BluetoothGatt.GATT_SUCCESS) handleHardwareRevision(characteristic.value)
                    readModelThenNotify(gatt)
                }
                BleGattProfile.CHAR_MODEL_NUMBER -> {
                    if (status == BluetoothGatt.GATT_SUCCESS) handleModelNumber(characteristic.value)
                    // End of the device-info reads; notification subscriptions start here, still
                    // gated on hardwareAuthorized.
                    gatt.getService(BleGattProfile.SERVICE)?.let { enableNextNotification(gatt, it) }
                }
            }
        }

        // API 33+ overload that receives the value directly; its branches match the legacy
        // overload above one for one, so a change to either must be made in both.
        override fun onCharacteristicRead(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray,
            status: Int,
        ) {
            if (gatt != this@BleManager.gatt) return
            when (characteristic.uuid) {
                BleGattProfile.CHAR_HARDWARE_ID -> {
                    if (status == BluetoothGatt.GATT_SUCCESS) handleHardwareId(value)
                    readPairingThenResolve(gatt)
                }
                BleGattProfile.CHAR_PAIRING -> {
                    if (status == BluetoothGatt.GATT_SUCCESS) handlePairingStatus(value)
                    resolveHardwareOwnership(gatt)
                }
                BleGattProfile.CHAR_FIRMWARE_REV -> {
                    if (status == BluetoothGatt.GATT_SUCCESS) handleFirmware(value)
                    readHardwareRevisionThenNotify(gatt)
                }
                BleGattProfile.CHAR_HARDWARE_REV -> {
                    if (status == BluetoothGatt.GATT_SUCCESS) handleHardwareRevision(value)
                    readModelThenNotify(gatt)
                }
                BleGattProfile.CHAR_MODEL_NUMBER -> {
                    if (status == BluetoothGatt.GATT_SUCCESS) handleModelNumber(value)
                    gatt.getService(BleGattProfile.SERVICE)?.let { enableNextNotification(gatt, it) }
                }
            }
        }

        // Subscriptions are chained because only one descriptor write can be outstanding: audio
        // CCCD, then heartbeat CCCD, then the text-control CCCD, then RSSI polling.
        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            if (gatt != this@BleManager.gatt) return
            if (descriptor.characteristic.uuid == BleGattProfile.CHAR_HEARTBEAT) {
                // A failed heartbeat subscription leaves notificationsReady false, so control
                // subscription, RSSI polling and feedback writes never start on this connection.
                notificationsReady = status == BluetoothGatt.GATT_SUCCESS
                // Progress explicitly to the control characteristic; RSSI polling starts
                // once every required subscription is ready.
                if (notificationsReady) {
                    val control = gatt.getService(BleGattProfile.SERVICE)
                        ?.getCharacteristic(BleGattProfile.CHAR_TEXT_CONTROL)
                    val controlDescriptor = control?.getDescriptor(BleGattProfile.CCCD)
                    // A control characteristic without a CCCD cannot be subscribed to, so RSSI
                    // polling starts right away instead.
                    if (controlDescriptor != null && control != null) {
                        enableNotification(gatt, control)
                    } else {
                        startRssiPolling(gatt)
                    }
                }
            }
            if (descriptor.characteristic.uuid == BleGattProfile.CHAR_TEXT_CONTROL) {
                // A failed control subscription is only logged; RSSI polling still starts, but
                // play requests from the button will not arrive.
                if (notificationsReady && status != BluetoothGatt.GATT_SUCCESS) {
                    Log.w(TAG, "Control notification subscription failed: $status")
                }
                if (notificationsReady) startRssiPolling(gatt)
            }
            // After audio CCCD write, enable heartbeat
            if (descriptor.characteristic.uuid == BleGattProfile.CHAR_AUDIO) {
                gatt.getService(BleGattProfile.SERVICE)
                    ?.getCharacteristic(BleGattProfile.CHAR_HEARTBEAT)
                    ?.let { enableNotification(gatt, it) }
            }
        }

        /** A feedback write finished: unblock the next one. A finished pairing-completion
         *  write continues the device info chain. */
        override fun onCharacteristicWrite(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            status: Int,
        ) {
            if (gatt != this@BleManager.gatt) return
            // Haptic writes only release the single-slot feedback gate; their status is not
            // checked.
            if (characteristic.uuid == BleGattProfile.CHAR_HAPTIC) {
                feedbackWritePending = false
                return
            }

            // Other control writes, such as the shutdown byte, end here and do not restart the
            // info chain.
            if (characteristic.uuid != BleGattProfile.CHAR_TEXT_CONTROL ||
                !pairingCompletionWritePending
            ) {
                return
            }
            pairingCompletionWritePending = false
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d(TAG, "Physical pairing completed after cloud ownership succeeded")
            } else {
                Log.w(TAG, "Pairing completion write failed: $status")
            }
            // Continues even if the completion write failed, because cloud ownership already
            // succeeded and the device-info reads must still run.
            readFirmwareThenNotify(gatt)
        }

        /** Multiplexer for all notify streams: heartbeat, audio transfer, text control. */
        @Deprecated("Pre-33 callback; routed through onNotify")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            // Pre-API-33 path reads the value from the characteristic; both overloads funnel into
            // the synchronized onNotify.
            if (gatt != this@BleManager.gatt) return
            onNotify(gatt, characteristic.uuid, characteristic.value)
        }

        override fun onCharacteristicChanged(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray,
        ) {
            if (gatt != this@BleManager.gatt) return
            onNotify(gatt, characteristic.uuid, value)
        }
    }

    // ── Firmware update support ─────────────────────────────────────────

    internal fun firmwareTarget(): FirmwareTarget? {
        // Null unless every field needed for an update is known; connectionGeneration is included
        // so a snapshot taken before a reconnect no longer equals a fresh one.
        if (!hardwareAuthorized || _connectionState.value != BleConnectionState.CONNECTED) return null
        val account = auth.currentUserId ?: return null
        val hwId = hardwareId ?: return null
        val address = connectedAddress ?: return null
        val revision = _hardwareRevision.value ?: return null
        val version = _firmwareVersion.value ?: return null
        return FirmwareTarget(account, hwId, address, revision, version, connectionGeneration)
    }

    internal fun firmwareDevice(target: FirmwareTarget): BluetoothDevice? {
        val device = gatt?.device ?: return null
        // Returns the device only when a freshly built target equals the one the caller holds, so
        // a changed account, hardware id, address, revision, version or connection generation
        // yields null.
        return if (firmwareTarget() == target) device else null
    }

    internal fun firmwareAuthorized(): Boolean =
        hardwareAuthorized && _connectionState.value == BleConnectionState.CONNECTED

    /**
     * Power as the last heartbeat reported it; nothing is known before one arrives. A reading of
     * 0 mV means no battery is fitted.
     */
    internal fun firmwarePowerEvidence(): FirmwarePowerEvidence {
        // Before the first heartbeat, default evidence is returned.
        val millivolts = _batteryMillivolts.value ?: return FirmwarePowerEvidence()
        // With 0 mV, batteryPresent is false. A missing percent counts as 0, so with
        // FIRMWARE_MIN_BATTERY_PERCENT = 30 a reading of 45 % is safe unplugged, 29 % or unknown
        // is not.
        return FirmwarePowerEvidence(
            batteryPresent = millivolts > 0,
            externalPowerValid = _isCharging.value,
            unpluggedUpdateSafe = (_batteryPercent.value ?: 0) >= FIRMWARE_MIN_BATTERY_PERCENT,
        )
    }

    private val adapter: BluetoothAdapter?
        get() = bluetoothManager?.adapter

    // ── Accessory feedback ──────────────────────────────────────────────

    @Synchronized
    internal fun sendFeedback(notice: DeviceFeedback.Notice) {
        // All conditions must hold: not silenced, notice for the account that requested it,
        // authorized and connected, subscriptions ready, no feedback write in flight, a revision
        // that supports feedback, and the connect permission. Any failing check drops the notice
        // rather than queueing it.
        if (feedback.silent.value ||
            auth.requestAccount != notice.account ||
            !hardwareAuthorized ||
            _connectionState.value != BleConnectionState.CONNECTED ||
            !notificationsReady ||
            feedbackWritePending ||
            !AccessoryFeedbackPolicy.supported(_hardwareRevision.value) ||
            !hasConnectPermission()
        ) return
        val g = gatt ?: return
        val haptic = g.getService(BleGattProfile.SERVICE_HAPTIC)
            ?.getCharacteristic(BleGattProfile.CHAR_HAPTIC) ?: return
        try {
            // Set before the write so a write-completion callback arriving quickly cannot race a
            // later set; cleared again below if the write never started.
            feedbackWritePending = true
            val data = byteArrayOf(notice.opcode.toByte())
            // API 33+ reports a status code and older APIs return a boolean; both are reduced to
            // whether the write was started.
            val started = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                g.writeCharacteristic(haptic, data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) ==
                    BluetoothGatt.GATT_SUCCESS
            } else {
                @Suppress("DEPRECATION")
                haptic.value = data
                haptic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                @Suppress("DEPRECATION")
                g.writeCharacteristic(haptic)
            }
            if (!started) feedbackWritePending = false
        } catch (e: SecurityException) {
            feedbackWritePending = false
        }
    }

    // ── Connection control ──────────────────────────────────────────────

    fun startScanAndConnect() {
        // Explicit user start: clears both blocking flags and backoff. startScan still returns
        // early without a persisted target.
        bleDisabledForAccount = false
        userRequestedDisconnect = false
        connectionPurpose = BleConnectionPurpose.OWNED_RECONNECT
        reconnectAttempt = 0
        startScan()
    }

    fun autoConnectIfPaired() {
        // Background entry point: it respects a user disconnect and an account disable, which
        // startScanAndConnect would override.
        if (bleDisabledForAccount || userRequestedDisconnect ||
            _connectionState.value == BleConnectionState.CONNECTED
        ) return
        // Reads the store rather than the targetAddress field, so a target persisted by a previous
        // process is honoured.
        if (bindingStore.targetAddress() == null) {
            Log.d(TAG, "autoConnectIfPaired: no persisted target — staying idle")
            return
        }
        Log.d(TAG, "autoConnectIfPaired: persisted target found — resuming scan")
        connectionPurpose = BleConnectionPurpose.AUTOMATIC_RECONNECT
        reconnectAttempt = 0
        startScan()
    }

    fun disconnect() {
        // Set first so the disconnect callback and any pending retry see it and stay IDLE.
        userRequestedDisconnect = true
        reconnectJob?.cancel()
        reconnectJob = null
        stopScan()
        closeGatt()
        BleForegroundService.stop(context)
        _connectionState.value = BleConnectionState.IDLE
        _isDeviceRecording.value = false
        _firmwareVersion.value = null
        _hardwareRevision.value = null
        _modelNumber.value = null
        notificationsReady = false
        feedbackWritePending = false
        _batteryPercent.value = null
        _batteryMillivolts.value = null
        _isCharging.value = false
        // Bumps the ownership generation so any in-flight ownership coroutine discards its result;
        // the persisted target is kept.
        resetBindingResolution()
        stopPresenceHeartbeat()
    }

    fun disconnectAndDisable() {
        // Unlike disconnect, this leaves userRequestedDisconnect false but blocks every scan
        // through bleDisabledForAccount, and forgets the target and device name; enableBLE,
        // startScanAndConnect or connectToAddress lift the block.
        bleDisabledForAccount = true
        userRequestedDisconnect = false
        reconnectJob?.cancel()
        reconnectJob = null
        stopScan()
        closeGatt()
        BleForegroundService.stop(context)
        _connectionState.value = BleConnectionState.IDLE
        _isDeviceRecording.value = false
        _deviceName.value = null
        _batteryPercent.value = null
        _batteryMillivolts.value = null
        _isCharging.value = false
        _firmwareVersion.value = null
        _hardwareRevision.value = null
        _modelNumber.value = null
        notificationsReady = false
        feedbackWritePending = false
        hardwareId = null
        resetBindingResolution()
        stopPresenceHeartbeat()
        targetAddress = null
        bindingStore.clearTargetAddress()
        Log.w(TAG, "BLE disabled — connected hardware is not owned by this account")
    }

    fun clearAutoConnectTarget() {
        targetAddress = null
        bindingStore.clearTargetAddress()
        Log.d(TAG, "Auto-connect target cleared")
    }

    fun onLogout() {
        // Clears both flags and the foreign-device alerts so the next account starts with no
        // carried-over state; the foreign block list in the store is not touched here.
        userRequestedDisconnect = false
        bleDisabledForAccount = false
        reconnectJob?.cancel()
        reconnectJob = null
        stopScan()
        closeGatt()
        BleForegroundService.stop(context)
        _connectionState.value = BleConnectionState.IDLE
        _isDeviceRecording.value = false
        _deviceName.value = null
        hardwareId = null
        resetBindingResolution()
        stopPresenceHeartbeat()
        targetAddress = null
        bindingStore.clearTargetAddress()
        _foreignHardwareEncountered.value = false
        _foreignDeviceAlert.value = false
        Log.d(TAG, "Logout — BLE disconnected, target lock cleared")
    }

    fun enableBLE() {
        // No-op unless BLE was disabled for the account, so a user disconnect is not undone by
        // this call.
        if (!bleDisabledForAccount) return
        bleDisabledForAccount = false
        userRequestedDisconnect = false
        reconnectAttempt = 0
        startScan()
    }

    // ── Device discovery (Add Device sheet) ─────────────────────────────
    // User-initiated scan; pauses the auto-connect scan while it runs.

    fun startDeviceDiscovery() {
        // A second call while discovery runs is ignored and does not restart the timeout.
        if (isDiscoveryScanning) return
        val btAdapter = adapter
        if (btAdapter == null || !btAdapter.isEnabled || !hasScanPermission()) {
            Log.w(TAG, "Cannot discover — adapter/permission unavailable")
            return
        }
        val scan = btAdapter.bluetoothLeScanner ?: return
        // Pauses the auto-connect scan; nothing here restarts it when discovery ends.
        stopScan()
        // Cleared before starting so stale entries from an earlier sheet are not shown.
        _discoveredDevices.value = emptyList()
        val filter = ScanFilter.Builder()
            .setServiceUuid(ParcelUuid(BleGattProfile.SERVICE)).build()
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        try {
            scan.startScan(listOf(filter), settings, discoveryCallback)
            isDiscoveryScanning = true
            _isDiscovering.value = true
            Log.d(TAG, "Discovery scan started")
            discoveryTimeoutJob?.cancel()
            // Discovery stops on its own after DISCOVERY_TIMEOUT_MS (12 s) unless stopped sooner.
            discoveryTimeoutJob = scope.launch {
                delay(DISCOVERY_TIMEOUT_MS)
                stopDeviceDiscovery()
            }
        } catch (e: SecurityException) {
            Log.e(TAG, "startDeviceDiscovery SecurityException: ${e.message}")
        }
    }

    fun stopDeviceDiscovery() {
        discoveryTimeoutJob?.cancel()
        discoveryTimeoutJob = null
        // Still clears the UI flag so a sheet that missed a state change is brought back in line.
        if (!isDiscoveryScanning) {
            _isDiscovering.value = false
            return
        }
        isDiscoveryScanning = false
        _isDiscovering.value = false
        if (!hasScanPermission()) return
        try {
            adapter?.bluetoothLeScanner?.stopScan(discoveryCallback)
        } catch (e: SecurityException) {
            Log.e(TAG, "stopDeviceDiscovery SecurityException: ${e.message}")
        }
    }

    fun connectToAddress(address: String, purpose: BleConnectionPurpose) {
        // Looked up in the current discovery list; an address not in it gives null, which blocks
        // an explicit new binding unless the flags say otherwise.
        val discovered = _discoveredDevices.value.firstOrNull { it.address.equals(address, ignoreCase = true) }
        // A new binding needs a pairing advertisement or an already-known target; reconnect
        // purposes skip this check.
        if (purpose == BleConnectionPurpose.EXPLICIT_NEW_BINDING &&
            discovered?.isPairable != true &&
            discovered?.isKnown != true
        ) {
            Log.d(TAG, "Binding blocked until the 5-second physical pairing hold")
            return
        }
        stopDeviceDiscovery()
        bleDisabledForAccount = false
        userRequestedDisconnect = false
        connectionPurpose = purpose
        resetBindingResolution()
        // An explicit user choice lifts the foreign block and holder-gate cooldown for this
        // address so the ownership check runs again.
        bindingStore.clearForeign(auth.currentUserId, address)
        holderGateJob?.cancel()
        holderGateBlockedHwId = null
        holderGateBlockedUntilMs = 0L
        _heldByOtherPhone.value = false
        reconnectAttempt = 0
        // getRemoteDevice rejects malformed addresses with IllegalArgumentException; such a call
        // just returns.
        val device = try {
            adapter?.getRemoteDevice(address)
        } catch (e: IllegalArgumentException) {
            Log.e(TAG, "connectToAddress bad address $address: ${e.message}")
            null
        } ?: return
        // Closing first means callbacks from the previous connection fail the gatt identity check.
        closeGatt()
        connectToDevice(device)
    }

    // ── Permission helpers ───────────────────────────────────────────────

    private fun hasPermission(perm: String): Boolean =
        ContextCompat.checkSelfPermission(context, perm) == PackageManager.PERMISSION_GRANTED

    /**
     * Before API 31, BLE scan results require fine location instead of BLUETOOTH_SCAN.
     */
    private fun hasScanPermission(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) hasPermission(Manifest.permission.BLUETOOTH_SCAN)
        else hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)

    private fun hasConnectPermission(): Boolean =
        // Pre-31 there is no runtime BLUETOOTH_CONNECT permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) hasPermission(Manifest.permission.BLUETOOTH_CONNECT)
        else true

    // ── GATT op safety ──────────────────────────────────────────────────
    // Direct calls into `BluetoothGatt` need BLUETOOTH_CONNECT or they throw
    // SecurityException; guard every such call.

    private inline fun safeGatt(block: () -> Unit) {
        // Missing permission skips the operation silently apart from the log, so callers that
        // chain on a callback will stall; methods that need to know whether an op started check
        // the permission themselves.
        if (!hasConnectPermission()) { Log.w(TAG, "Missing BLUETOOTH_CONNECT — skipping GATT op"); return }
        try { block() } catch (e: SecurityException) { Log.e(TAG, "GATT op SecurityException: ${e.message}") }
    }

    // ── Scan + connect ──────────────────────────────────────────────────

    internal fun startScan() {
        // Guards in order: account disable, an already-running scan, no target, adapter off,
        // permission, scanner. Each failure sets a state and returns without scheduling a retry.
        if (bleDisabledForAccount) {
            Log.d(TAG, "BLE disabled for this account — not scanning")
            return
        }
        if (isScanning) return
        // Auto-connect only ever scans for a persisted target; first-time pairing goes through
        // discovery and connectToAddress instead.
        if (targetAddress == null) {
            Log.d(TAG, "No persisted target — automatic BLE scan stays idle")
            _connectionState.value = BleConnectionState.IDLE
            return
        }

        val adapter = adapter
        if (adapter == null || !adapter.isEnabled) {
            Log.w(TAG, "Bluetooth adapter unavailable/disabled — cannot scan")
            _connectionState.value = BleConnectionState.DISCONNECTED
            return
        }
        // Check permission
        if (!hasScanPermission()) {
            Log.w(TAG, "Missing BLUETOOTH_SCAN/location permission — cannot scan")
            _connectionState.value = BleConnectionState.DISCONNECTED
            return
        }
        val scan = adapter.bluetoothLeScanner
        if (scan == null) {
            Log.w(TAG, "No BluetoothLeScanner available")
            _connectionState.value = BleConnectionState.DISCONNECTED
            return
        }
        scanner = scan
        val filter = ScanFilter.Builder()
            .setServiceUuid(ParcelUuid(BleGattProfile.SERVICE)).build()
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        try {
            // Filtered on the pendant service UUID, so scanCallback only sees devices advertising
            // it.
            scan.startScan(listOf(filter), settings, scanCallback)
            isScanning = true
            _connectionState.value = BleConnectionState.SCANNING
            Log.d(TAG, "Scanning for SERVICE ${BleGattProfile.SERVICE}")
        } catch (e: SecurityException) {
            Log.e(TAG, "startScan SecurityException: ${e.message}")
            _connectionState.value = BleConnectionState.DISCONNECTED
        }
    }

    internal fun stopScan() {
        // isScanning is cleared before the permission check, so a scan left running without
        // permission is still treated as stopped.
        val current = scanner
        if (!isScanning || current == null) return
        isScanning = false
        if (!hasScanPermission()) return
        try {
            current.stopScan(scanCallback)
        } catch (e: SecurityException) { Log.e(TAG, "stopScan SecurityException: ${e.message}") }
    }

    /** Latch [address] as the device to auto-reconnect to on future launches.
     *  Writes straight through to [bindingStore] so process death doesn't lose the target. */
    private fun lockTarget(address: String?) {
        // Blank addresses never overwrite the stored target.
        if (address.isNullOrBlank()) { Log.w(TAG, "lockTarget skipped — blank address"); return }
        // Same address in any letter case is treated as already locked, avoiding a redundant store
        // write.
        if (targetAddress.equals(address, ignoreCase = true)) return
        targetAddress = address
        bindingStore.setTargetAddress(address)
        Log.d(TAG, "Locked auto-connect target → $address")
    }

    /**
     * Resets every per-connection value before connecting so nothing from a previous pendant leaks
     * into this one, including binding state through resetBindingResolution.
     */
    internal fun connectToDevice(device: BluetoothDevice) {
        // Stamp the address immediately so the GATT callbacks can cache the
        // hw_id → address mapping once the hardware id has been read.
        connectedAddress = device.address
        hardwareId = null
        resetBindingResolution()
        _firmwareVersion.value = null
        _hardwareRevision.value = null
        _modelNumber.value = null
        notificationsReady = false
        feedbackWritePending = false
        _batteryPercent.value = null
        _batteryMillivolts.value = null
        _isCharging.value = false
        if (!hasConnectPermission()) {
            Log.w(TAG, "Missing BLUETOOTH_CONNECT permission — cannot connect")
            _connectionState.value = BleConnectionState.DISCONNECTED
            return
        }
        connecting = true
        _connectionState.value = BleConnectionState.CONNECTING
        try {
            // autoConnect=false makes this a direct connect; TRANSPORT_LE forces the LE transport.
            gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
        } catch (e: SecurityException) {
            Log.e(TAG, "connectGatt SecurityException: ${e.message}")
            connecting = false
            _connectionState.value = BleConnectionState.DISCONNECTED
        }
    }

    private fun enableNextNotification(gatt: BluetoothGatt, service: BluetoothGattService) {
        // Also reached from the device-info chain only after authorization, so in practice this
        // guard matters for stray calls during ownership resolution.
        if (!hardwareAuthorized) {
            Log.d(TAG, "Notifications remain disabled until hardware ownership is verified")
            return
        }

        // Audio is subscribed first and the heartbeat is chained from onDescriptorWrite; only
        // without an audio characteristic is the heartbeat subscribed directly.
        service.getCharacteristic(BleGattProfile.CHAR_AUDIO)
            ?.let { enableNotification(gatt, it); return }

        service.getCharacteristic(BleGattProfile.CHAR_HEARTBEAT)
            ?.let { enableNotification(gatt, it) }
    }

    private fun enableNotification(gatt: BluetoothGatt, char: BluetoothGattCharacteristic) {
        if (!hasConnectPermission()) return
        try {
            // Enables local delivery; the CCCD write below tells the peripheral to send
            // notifications. A characteristic without a CCCD gets local enable only.
            gatt.setCharacteristicNotification(char, true)
            val descriptor = char.getDescriptor(BleGattProfile.CCCD) ?: return
            val value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                gatt.writeDescriptor(descriptor, value)
            } else {
                @Suppress("DEPRECATION")
                run { descriptor.value = value; gatt.writeDescriptor(descriptor) }
            }
        } catch (e: SecurityException) { Log.e(TAG, "enableNotification SecurityException: ${e.message}") }
    }

    // ── Notification dispatcher ─────────────────────────────────────────

    @Synchronized private fun onNotify(source: BluetoothGatt, charUuid: UUID, value: ByteArray?) {
        // Synchronized on the manager, which serializes notification handling with the audio
        // timeout and closeGatt. Values from a stale GATT or before authorization are dropped.
        if (source != gatt || value == null) return
        // Notifications carry no authority until hardware ownership has been verified.
        if (!hardwareAuthorized) return
        when (charUuid) {
            BleGattProfile.CHAR_HEARTBEAT -> handleHeartbeat(value)
            BleGattProfile.CHAR_AUDIO -> handleAudioPacket(value)
            BleGattProfile.CHAR_TEXT_CONTROL -> handleControlNotification(value)
            else -> Log.d(TAG, "Notify on unhandled char $charUuid")
        }
    }

    private fun handleControlNotification(value: ByteArray) {
        // A single 0x20 byte is a play request. Other payloads are ignored. Requests
        // arriving before the post-connect grace window has passed are dropped as stale.
        if (value.size != 1 || value[0].toInt() and 0xFF != 0x20) return
        val nowMs = SystemClock.elapsedRealtime()
        val sinceConnect = nowMs - connectedAtElapsedMs
        // connectedAtElapsedMs of 0 means no live connection, so such requests are also dropped.
        if (connectedAtElapsedMs != 0L && sinceConnect >= CONTROL_REPLAY_GUARD_MS) {
            _playRequests.tryEmit(Unit)
            return
        }
        Log.d(TAG, "Ignoring stale play request during reconnect grace window")
    }

    private fun handleHeartbeat(value: ByteArray) {
        // Unparseable heartbeats are ignored and leave the last values in place.
        val info = HeartbeatInfo.parse(value) ?: return
        _isDeviceRecording.value = info.isRecording
        _isCharging.value = info.isCharging

        // Battery fields update only when the heartbeat includes them, so a heartbeat without them
        // keeps the previous reading.
        info.batteryMillivolts?.let { _batteryMillivolts.value = it }
        info.batteryPercent?.let { _batteryPercent.value = it }
    }

    // ── Audio reassembly ────────────────────────────────────────────────

    /** Incoming packet — hand it to the reassembler, then arm or cancel the idle watchdog. */
    private fun handleAudioPacket(value: ByteArray) {
        // Runs under onNotify's lock. The timeout action is applied before the event so a
        // completed stream cancels its watchdog before the audio is handed on.
        val event = assembler.handlePacket(value)
        when (BleAudioReceiveTimeout.actionFor(event)) {
            BleAudioReceiveTimeout.Action.ARM -> armAudioTimeout()
            BleAudioReceiveTimeout.Action.CANCEL -> cancelAudioTimeout()
            BleAudioReceiveTimeout.Action.KEEP -> Unit
        }
        handleAudioEvent(event)
    }

    /**
     * Restarts a 3000 ms watchdog; each ARM action replaces the previous timer.
     */
    private fun armAudioTimeout() {
        audioTimeoutJob?.cancel()
        audioTimeoutJob = scope.launch {
            delay(3_000L)
            // Synchronizing on the manager excludes the notification path, and the identity
            // check rejects a timer that was replaced or cancelled in the meantime.
            synchronized(this@BleManager) {
                // A timer that fires after being replaced or cancelled finds a different job
                // stored and does nothing, so only the latest watchdog can finish a stream.
                if (audioTimeoutJob !== coroutineContext[Job]) return@synchronized
                audioTimeoutJob = null
                // The assembler decides from the frames it holds whether a partial stream is
                // usable or rejected.
                val event = assembler.finishOnTimeout()
                if (event is BleAudioAssembler.Event.Completed) {
                    Log.w(TAG, "Audio END missing for 3000ms — finishing with ${event.frames.size} frames")
                } else if (event is BleAudioAssembler.Event.Rejected) {
                    Log.w(TAG, "Audio END missing and received frames are unusable — discarding")
                }
                handleAudioEvent(event)
            }
        }
    }

    private fun cancelAudioTimeout() {
        audioTimeoutJob?.cancel()
        audioTimeoutJob = null
    }

    private fun handleAudioEvent(event: BleAudioAssembler.Event) {
        when (event) {
            BleAudioAssembler.Event.Data, BleAudioAssembler.Event.Ignored -> Unit
            BleAudioAssembler.Event.Rejected -> {
                // A rejected stream tells voice capture to discard the target it opened at START.
                legacyAudioTarget?.let(voiceCapture::rejectExternalAudio)
                legacyAudioTarget = null
                Log.w(TAG, "Audio recording failed receive integrity or budget checks — discarded")
            }
            is BleAudioAssembler.Event.Started -> {
                // Bind this recording to an external audio target at START.
                legacyAudioTarget = voiceCapture.captureAudioTarget()
                Log.d(TAG, "Audio START codec=0x${event.codec.toString(16)} opus=${event.isOpus}")
            }
            is BleAudioAssembler.Event.Completed -> {
                val externalTarget = legacyAudioTarget
                legacyAudioTarget = null
                // No target was opened for this stream, for example after closeGatt cleared it, so
                // the audio bytes are zeroed and dropped.
                if (externalTarget == null) {
                    event.frames.forEach { it.fill(0) }
                    return
                }
                Log.d(TAG, "Audio END — ${event.frames.size} frames (expected ${event.expectedFrameCount})")
                // Opus streams need at least one frame to be decoded; other codecs go through the
                // legacy decoder.
                if (event.isOpus && event.frames.isNotEmpty()) {
                    processOpusFrames(event.frames, externalTarget)
                } else if (!event.isOpus) {
                    voiceCapture.ingestPreparedExternalAudio(
                        target = externalTarget,
                        prepare = {
                            val decoder = LegacyAudioDecoder(context)
                            decoder.toWav(event.codec, event.frames)
                        },
                        onFinished = { event.frames.forEach { it.fill(0) } },
                    )
                }
            }
        }
    }

    private fun processOpusFrames(frames: List<ByteArray>, target: ExternalAudioTarget) {
        // Decoding runs inside voice capture's prepare step; the result pairs a WAV with a
        // duration in ms from pcm.size / 2 samples at 16 kHz mono, for example 32000 → 16000
        // samples → 1000 ms.
        voiceCapture.ingestPreparedExternalAudio(
            target = target,
            prepare = {
                val pcm = opusDecoder.decodeFramesToPcm(frames)
                try {
                    // An empty decode throws, failing the prepare step rather than handing on an
                    // empty WAV.
                    if (pcm.isEmpty()) throw IllegalArgumentException("opus_empty_recording")
                    WavEncoder.pcm16ToWav(pcm, 16000, 1) to pcm.size / 2L * 1000L / 16000L
                } finally {
                    // The intermediate PCM is zeroed whether encoding succeeded or threw.
                    pcm.fill(0)
                }
            },
            onFinished = { frames.forEach { it.fill(0) } },
        )
    }

    // ── Device info reads ───────────────────────────────────────────────

    /** Chain: firmware read → hardware-revision read → model read → notify subscription. */
    private fun readFirmwareThenNotify(gatt: BluetoothGatt) {
        // Each step reads one characteristic and waits for onCharacteristicRead to start the next;
        // a missing characteristic or a read that fails to start skips straight to the next step
        // so the chain always reaches enableNextNotification.
        val fwChar = gatt.getService(BleGattProfile.SERVICE_DIS)
            ?.getCharacteristic(BleGattProfile.CHAR_FIRMWARE_REV)
        if (fwChar == null) { readHardwareRevisionThenNotify(gatt); return }
        // If safeGatt skips the read for missing permission, the chain stops here.
        safeGatt { if (!gatt.readCharacteristic(fwChar)) readHardwareRevisionThenNotify(gatt) }
    }

    private fun readHardwareRevisionThenNotify(gatt: BluetoothGatt) {
        // The following steps recheck the gatt identity because they may also be called directly
        // from older callbacks.
        if (gatt != this@BleManager.gatt) return
        val revChar = gatt.getService(BleGattProfile.SERVICE_DIS)
            ?.getCharacteristic(BleGattProfile.CHAR_HARDWARE_REV)
        if (revChar == null) { readModelThenNotify(gatt); return }
        safeGatt { if (!gatt.readCharacteristic(revChar)) readModelThenNotify(gatt) }
    }

    private fun readModelThenNotify(gatt: BluetoothGatt) {
        if (gatt != this@BleManager.gatt) return
        val modelChar = gatt.getService(BleGattProfile.SERVICE_DIS)
            ?.getCharacteristic(BleGattProfile.CHAR_MODEL_NUMBER)
        if (modelChar == null) {
            gatt.getService(BleGattProfile.SERVICE)?.let { enableNextNotification(gatt, it) }
            return
        }
        safeGatt {
            if (!gatt.readCharacteristic(modelChar)) {
                gatt.getService(BleGattProfile.SERVICE)?.let { enableNextNotification(gatt, it) }
            }
        }
    }

    // Blank and >256-byte payloads collapse to null — nullable StateFlow is the single "no data" representation.
    private fun handleModelNumber(value: ByteArray?) {
        // Only 1–256 bytes are decoded; blank or oversized payloads set null. For example, bytes
        // for "  M1 " become "M1", bytes for "   " become null.
        _modelNumber.value = value?.takeIf { it.size in 1..256 }?.decodeToString()?.trim()?.takeIf { it.isNotEmpty() }
    }

    private fun handleHardwareRevision(value: ByteArray?) {
        _hardwareRevision.value = value?.takeIf { it.size in 1..256 }?.decodeToString()?.trim()?.takeIf { it.isNotEmpty() }
    }

    private fun handleFirmware(value: ByteArray?) {
        // Unlike the model and revision, an empty or blank firmware payload returns without
        // touching the flow, keeping whatever value it already holds.
        val fwStr = value?.takeIf { it.isNotEmpty() }
            ?.let { runCatching { String(it, Charsets.UTF_8).trim() }.getOrNull() }
            ?.takeIf { it.isNotBlank() }
            ?: return
        _firmwareVersion.value = fwStr
        Log.d(TAG, "firmware = $fwStr")
    }

    private fun handleHardwareId(value: ByteArray?) {
        // Empty or missing payloads leave hardwareId null, which later fails verification as
        // unreadable.
        val hw = decodeHardwareId(value?.takeIf { it.isNotEmpty() } ?: return)
        hardwareId = hw
        _hardwareIdFlow.value = hw
        // Cache the address → hardware id mapping for later scans; no-op if no address was stamped.
        connectedAddress?.let { bindingStore.cacheHardwareIdForAddress(it, hw) }
        Log.d(TAG, "hardware_id = $hw")
    }

    private fun handlePairingStatus(value: ByteArray?) {
        val parsed = value?.let { BleBindingPolicy.parsePairingStatus(it) }
        // The parsed status is filtered against the expired nonce before being kept; a null result
        // means no usable pairing window.
        pairingStatus = BleOwnershipPolicy.freshPairing(parsed, expiredPairingNonce)
        val remaining = pairingStatus?.remainingSeconds ?: 0
        Log.d(TAG, "pairing window = ${remaining}s")
    }

    private fun readPairingThenResolve(gatt: BluetoothGatt) {
        val pairingChar = gatt.getService(BleGattProfile.SERVICE)
            ?.getCharacteristic(BleGattProfile.CHAR_PAIRING)
        // Pendants without a pairing characteristic go straight to ownership with no pairing
        // status.
        if (pairingChar == null) {
            pairingStatus = null
            resolveHardwareOwnership(gatt)
            return
        }
        safeGatt { gatt.readCharacteristic(pairingChar) }
    }

    /** Appends a short hardware-id or address suffix unless the advertised name already has digits. */
    fun deviceDisplayName(address: String, advertisedName: String): String {
        // Names already containing digits are returned unchanged. Otherwise, a cached hardware id
        // "ABC12345" gives "Name·2345"; without one, the last four hex digits of the
        // colon-stripped address are used.
        if (advertisedName.any { it.isDigit() }) return advertisedName
        val hwId = bindingStore.hardwareIdForAddress(address)
        if (hwId != null && hwId.length >= 4) {
            return "$advertisedName·${hwId.takeLast(4)}"
        }
        val suffix = address.replace(":", "").takeLast(4)
        if (suffix.isNotEmpty()) {
            return "$advertisedName·$suffix"
        }
        return advertisedName
    }

    /** Printable ASCII ids are used as text; anything else falls back to uppercase hex. */
    private fun decodeHardwareId(value: ByteArray): String {
        val text = runCatching { String(value, Charsets.UTF_8) }.getOrNull()
        // Every character must be in the printable range from space to tilde. Otherwise bytes
        // become two-digit uppercase hex, for example bytes 0x01 and 0xAB give "01AB".
        if (!text.isNullOrBlank() && text.all { ch -> ch in ' '..'~' }) {
            return text.trim()
        }
        return value.joinToString("") { "%02X".format(it) }
    }

    private fun currentResolutionTicket(): BleResolutionTicket? {
        // Binds a resolution to the current generation, hardware id and account; null while the
        // hardware id is unknown.
        val holder = hardwareId ?: return null
        return BleResolutionTicket(ownershipGeneration, holder, auth.currentUserId)
    }

    /**
     * A result is only applied if the connection is the same, hardware is not yet authorized, and
     * the policy judges the ticket still current against a fresh one.
     */
    internal fun isCurrentResolution(
        ticket: BleResolutionTicket,
        gatt: BluetoothGatt,
    ): Boolean =
        gatt == this.gatt &&
            !hardwareAuthorized &&
            BleOwnershipPolicy.isCurrent(ticket, currentResolutionTicket())

    /** Resolves whether the connected hardware belongs to the current account, using the
     *  cached device list for the same account when available. */
    @Synchronized
    internal fun resolveHardwareOwnership(gatt: BluetoothGatt) {
        // At most one resolution runs at once, and none runs after authorization or for a replaced
        // connection.
        if (gatt != this@BleManager.gatt || bindingResolutionInFlight() || hardwareAuthorized) return
        // While a retry is scheduled, pairing-poll reads do not start another resolution; the
        // retry coroutine clears its own field before calling back in.
        if (ownershipRetryJob?.isActive == true) return
        val ticket = currentResolutionTicket() ?: run {
            failVerification("hardware_id unreadable")
            return
        }
        _bindingStatus.value = BleOwnershipPolicy.progressStatus(_bindingStatus.value)
        ownershipJob = scope.launch {
            try {
                // Reuses the cached list only when it was fetched for the same account as this
                // ticket.
                val devices = ownershipDevices
                    ?.takeIf { it.first == ticket.account }
                    ?.second
                    ?: cloudAPI.getMyDevices()
                // Checked after the suspending fetch because a disconnect, reset or account change
                // may have happened meanwhile.
                if (!isCurrentResolution(ticket, gatt)) return@launch
                ownershipDevices = ticket.account to devices
                applyOwnership(gatt, ticket, devices)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Errors from a stale resolution are dropped so they cannot disconnect or retry a
                // newer connection.
                if (isCurrentResolution(ticket, gatt)) {
                    handleOwnershipFailure(gatt, ticket, e)
                }
            }
        }
    }

    private suspend fun applyOwnership(
        gatt: BluetoothGatt,
        ticket: BleResolutionTicket,
        devices: List<DeviceInfo>,
    ) {
        // Matches this hardware id against the account's devices, also using any device id stored
        // locally for it.
        val snapshot = BleOwnershipPolicy.match(ticket.hardwareId, devices, bindingStore.deviceIdFor(ticket.hardwareId))
        when (val decision = BleBindingPolicy.decide(
            ticket.hardwareId,
            snapshot.ownedHardwareIds,
            connectionPurpose,
            pairingStatus,
        )) {
            BleBindingDecision.RestoreOwned -> {
                val owned = snapshot.record
                    ?: return failVerification("owned record missing")
                authorizeHardware(gatt, ticket.hardwareId, owned.id, owned.deviceName, null)
            }
            is BleBindingDecision.Bind -> {
                // Stops polling before the cloud bind so pairing reads do not trigger another
                // resolution mid-bind.
                stopPairingPolling()
                _bindingStatus.value = BleBindingStatus.BINDING
                val deviceId = try {
                    bindNewHardware(ticket.hardwareId, decision.pairingNonce)
                } catch (e: Exception) {
                    if (BleOwnershipPolicy.classify(e) == BleBindingFailure.PAIRING_EXPIRED) {
                        // Stored so later pairing reads can be filtered by freshPairing; the error
                        // is rethrown and classified in handleOwnershipFailure.
                        expiredPairingNonce = decision.pairingNonce
                    }
                    throw e
                }
                // The bind took two cloud calls, so the ticket is checked again before
                // authorizing.
                if (!isCurrentResolution(ticket, gatt)) return
                authorizeHardware(
                    gatt = gatt,
                    hwId = ticket.hardwareId,
                    deviceId = deviceId,
                    deviceName = _deviceName.value,
                    pairingCompletionOpcode = BleBindingPolicy.pairingCompletionOpcode(decision),
                )
            }
            BleBindingDecision.WaitForPhysicalPairing -> {
                _bindingStatus.value = BleOwnershipPolicy.waitingStatus(_bindingStatus.value)
                // Only polls for explicit new bindings; for reconnect purposes this status is set
                // and nothing else happens.
                startPairingPolling(gatt)
                Log.d(TAG, "Waiting for a 5-second side-button pairing hold")
            }
            BleBindingDecision.RejectUnknown -> {
                rejectUnknownHardware()
            }
        }
    }

    /**
     * The intent id from the first call must be passed to the second; a blank or missing id, or a
     * blank deviceId in the reply, throws and is classified as an ownership failure.
     */
    private suspend fun bindNewHardware(hwId: String, pairingNonce: String): String {
        // Two-phase bind: create a binding intent, then bind with its id.
        val intentJson = cloudAPI.createBindingIntent(hwId, pairingNonce)
        val intentId = intentJson.optString("intentId", "").takeIf { it.isNotBlank() }
            ?: throw IllegalArgumentException("binding intent missing id")
        val name = _deviceName.value
        val resp = cloudAPI.bindDevice(hwId, name, intentId, pairingNonce)
        return resp.optString("deviceId", "").takeIf { it.isNotBlank() }
            ?: throw IllegalArgumentException("bind response missing deviceId")
    }

    private fun handleOwnershipFailure(
        gatt: BluetoothGatt,
        ticket: BleResolutionTicket,
        error: Exception,
    ) {
        // FOREIGN disables BLE for the account, PAIRING_EXPIRED waits for a fresh pairing hold,
        // RETRYABLE backs off and tries again, FATAL fails verification.
        when (BleOwnershipPolicy.classify(error)) {
            BleBindingFailure.FOREIGN -> handleForeignHardware(ticket.hardwareId)
            BleBindingFailure.PAIRING_EXPIRED -> {
                Log.w(TAG, "Physical pairing expired; hold the side button again")
                pairingStatus = null
                _bindingStatus.value = BleBindingStatus.PAIRING_EXPIRED
                startPairingPolling(gatt)
            }
            BleBindingFailure.RETRYABLE -> scheduleOwnershipRetry(gatt, ticket, error)
            BleBindingFailure.FATAL -> failVerification(error.message)
        }
    }

    private fun scheduleOwnershipRetry(
        gatt: BluetoothGatt,
        ticket: BleResolutionTicket,
        error: Exception,
    ) {
        synchronized(this) {
            // The policy returns null once attempts are used up, which ends retrying with a
            // verification failure.
            val delayMs = BleOwnershipPolicy.retryDelayMs(ownershipRetryAttempt)
            if (delayMs == null) {
                failVerification(error.message)
                return
            }
            ownershipRetryAttempt++
            ownershipDevices = null
            _bindingStatus.value = BleBindingStatus.RETRYING
            Log.w(TAG, "Ownership check failed (${error.message}); retry $ownershipRetryAttempt in ${delayMs}ms")
            ownershipRetryJob?.cancel()
            ownershipRetryJob = scope.launch {
                delay(delayMs)
                // Cleared before calling resolveHardwareOwnership, whose early return on an active
                // ownershipRetryJob would otherwise match this very coroutine and stop the retry.
                ownershipRetryJob = null
                if (isCurrentResolution(ticket, gatt)) resolveHardwareOwnership(gatt)
            }
        }
    }

    private fun failVerification(reason: String?) {
        Log.e(TAG, "Hardware verification failed: $reason")
        // During an explicit new binding the link is kept open so the user can retry; other
        // purposes close it and go through the reconnect backoff.
        if (connectionPurpose == BleConnectionPurpose.EXPLICIT_NEW_BINDING) {
            _bindingStatus.value = BleBindingStatus.VERIFY_FAILED
            return
        }
        closeGatt()
        // Reset after closeGatt so the status shown is VERIFY_FAILED while resolution state is
        // cleared.
        resetBindingResolution(BleBindingStatus.VERIFY_FAILED)
        _connectionState.value = BleConnectionState.DISCONNECTED
        scheduleReconnect()
    }

    @Synchronized fun retryHardwareVerification() {
        // Without a connection there is nothing to verify, so this falls back to an immediate
        // reconnect.
        val gatt = gatt ?: return retryReconnectNow()
        // Restart ownership resolution with fresh cloud data; re-read the hardware id
        // first if it is still unknown.
        ownershipRetryJob?.cancel()
        ownershipRetryJob = null
        ownershipRetryAttempt = 0
        ownershipDevices = null
        _bindingStatus.value = BleBindingStatus.VERIFYING
        // With a known hardware id, resolution restarts with retries and cache cleared; otherwise
        // the id is read again and the read callback continues the chain.
        if (hardwareId != null) {
            resolveHardwareOwnership(gatt)
            return
        }
        val hardwareIdRead = gatt.getService(BleGattProfile.SERVICE)
            ?.getCharacteristic(BleGattProfile.CHAR_HARDWARE_ID)
            ?.let { characteristic ->
                if (!hasConnectPermission()) {
                    Log.w(TAG, "Missing BLUETOOTH_CONNECT — skipping GATT op")
                    false
                } else try {
                    gatt.readCharacteristic(characteristic)
                } catch (e: SecurityException) {
                    Log.e(TAG, "GATT op SecurityException: ${e.message}")
                    false
                }
            }
            ?: false
        if (!hardwareIdRead) {
            failVerification("hardware_id read could not start")
        }
    }

    private fun retryReconnectNow() {
        // Respects user and account blocks. With reconnectAttempt reset, the first retry waits
        // 1000 ms.
        if (userRequestedDisconnect || bleDisabledForAccount) return
        reconnectJob?.cancel()
        reconnectAttempt = 0
        _bindingStatus.value = null
        scheduleReconnect()
    }

    /** Marks the connected hardware as owned: persists the binding and target, starts the
     *  foreground service and presence heartbeat, then continues the device info chain. */
    private fun authorizeHardware(
        gatt: BluetoothGatt,
        hwId: String,
        deviceId: String,
        deviceName: String?,
        pairingCompletionOpcode: ByteArray?,
    ) {
        // A connection replaced during the cloud call is never authorized.
        if (gatt != this.gatt) return
        // Invalidates firmware targets taken on earlier connections or authorizations.
        connectionGeneration++
        // Persist the user's binding to this hw_id and the address mapping. Idempotent on repeat binds.
        bindingStore.bind(hwId, deviceId)
        // Persist the target lock so the next launch reconnects to this pendant.
        connectedAddress?.let {
            bindingStore.cacheHardwareIdForAddress(it, hwId)
            lockTarget(it)
        }
        _deviceName.value = deviceName
        hardwareAuthorized = true
        reconnectAttempt = 0
        // From here on this pendant is treated as owned, so later disconnects reconnect
        // automatically.
        connectionPurpose = BleConnectionPurpose.OWNED_RECONNECT
        _bindingStatus.value = null
        stopPairingPolling()
        _connectionState.value = BleConnectionState.CONNECTED
        BleForegroundService.start(context, _deviceName.value)
        startPresenceHeartbeat(hwId)
        // When a completion opcode is written, onCharacteristicWrite continues the info chain;
        // otherwise it starts here. Starting it in both places would queue two GATT ops at once.
        val pairingCompletionStarted = pairingCompletionOpcode?.let { opcode ->
            writePairingCompletion(gatt, opcode)
        } ?: false
        if (!pairingCompletionStarted) readFirmwareThenNotify(gatt)
        Log.d(TAG, "Authorized hardware_id $hwId → device $deviceId")
    }

    private fun writePairingCompletion(gatt: BluetoothGatt, opcode: ByteArray): Boolean {
        val control = gatt.getService(BleGattProfile.SERVICE)
            ?.getCharacteristic(BleGattProfile.CHAR_TEXT_CONTROL) ?: return false
        // Set before writing so an immediate write callback is recognised; cleared below if the
        // write never started.
        pairingCompletionWritePending = true
        val started = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                gatt.writeCharacteristic(
                    control,
                    opcode,
                    BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT,
                ) == BluetoothGatt.GATT_SUCCESS
            } else {
                @Suppress("DEPRECATION")
                control.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                @Suppress("DEPRECATION")
                control.value = opcode
                @Suppress("DEPRECATION")
                gatt.writeCharacteristic(control)
            }
        } catch (error: SecurityException) {
            Log.e(TAG, "Pairing completion write denied: ${error.message}")
            false
        }
        if (!started) pairingCompletionWritePending = false
        return started
    }

    private fun startPairingPolling(gatt: BluetoothGatt) {
        // Only explicit new bindings poll, and only one poll runs at a time.
        if (connectionPurpose != BleConnectionPurpose.EXPLICIT_NEW_BINDING ||
            pairingPollJob?.isActive == true
        ) return
        val characteristic = gatt.getService(BleGattProfile.SERVICE)
            ?.getCharacteristic(BleGattProfile.CHAR_PAIRING) ?: return
        pairingPollJob = scope.launch {
            // Poll the pairing characteristic once a second until bound or abandoned.
            while (!hardwareAuthorized &&
                connectionPurpose == BleConnectionPurpose.EXPLICIT_NEW_BINDING &&
                !userRequestedDisconnect
            ) {
                delay(1_000)
                // Skips a read while a resolution is running so results do not pile up.
                if (!bindingResolutionInFlight()) safeGatt { gatt.readCharacteristic(characteristic) }
            }
        }
    }

    private fun stopPairingPolling() {
        pairingPollJob?.cancel()
        pairingPollJob = null
    }

    private fun bindingResolutionInFlight(): Boolean =
        ownershipJob?.isActive == true

    /**
     * Returns binding state to a clean slate; the generation bump makes any ticket already handed
     * out stale, and clearing hardwareAuthorized stops notifications and RSSI reads from acting
     * until ownership is proven again.
     */
    @Synchronized private fun resetBindingResolution(status: BleBindingStatus? = null) {
        _bindingStatus.value = status
        ownershipGeneration++
        ownershipJob?.cancel(); ownershipJob = null
        ownershipRetryJob?.cancel(); ownershipRetryJob = null
        ownershipRetryAttempt = 0
        ownershipDevices = null
        expiredPairingNonce = null
        stopPairingPolling()
        pairingStatus = null
        hardwareAuthorized = false
        pairingCompletionWritePending = false
    }

    /**
     * Clears the target and sets userRequestedDisconnect so neither the reconnect loop nor
     * autoConnectIfPaired comes back to this pendant; the store's bindings are left as they are.
     */
    private fun rejectUnknownHardware() {
        Log.w(TAG, "Unknown hardware rejected — use Add Device and physical pairing")
        stopPairingPolling()
        _bindingStatus.value = BleBindingStatus.NOT_OWNED
        targetAddress = null
        bindingStore.clearTargetAddress()
        userRequestedDisconnect = true
        closeGatt()
        _connectionState.value = BleConnectionState.IDLE
    }

    /** The connected pendant is bound to another account: forget it, record it as foreign
     *  and disable automatic BLE for this account. */
    private fun handleForeignHardware(hwId: String) {
        Log.w(TAG, "Hardware $hwId is bound to another account — disconnecting")
        // Drop any local claim so ownership is re-evaluated from cloud truth.
        bindingStore.forget(hwId)
        // `isNewlySeen` gates the one-shot alert; without a connected address the
        // pendant is not tracked and the alert is still raised.
        val isNewlySeen = connectedAddress?.let {
            bindingStore.registerForeign(auth.currentUserId, it, hwId)
        } ?: true
        _foreignHardwareEncountered.value = true
        // Disabling clears the target and blocks scanning until the user explicitly starts BLE
        // again.
        disconnectAndDisable()
        if (isNewlySeen) _foreignDeviceAlert.value = true
    }

    private fun handleDisconnected() {
        // Captured before resetBindingResolution, which clears hardwareAuthorized and would make
        // every disconnect look unauthorized.
        val explicitUnboundAuthorization =
            connectionPurpose == BleConnectionPurpose.EXPLICIT_NEW_BINDING && !hardwareAuthorized
        closeGatt()
        // The next status is derived from the current one, so a binding error can stay visible
        // after the link drops.
        resetBindingResolution(BleOwnershipPolicy.statusAfterDisconnect(_bindingStatus.value))
        _isDeviceRecording.value = false
        // Clear connection-lifetime values once the GATT endpoint has been closed.
        _firmwareVersion.value = null
        _hardwareRevision.value = null
        _modelNumber.value = null
        // Reset per-connection subscription and write state.
        notificationsReady = false
        feedbackWritePending = false
        stopPresenceHeartbeat()
        // A user or handoff disconnect ends here as IDLE, with the foreground service stopped and
        // no reconnect.
        if (userRequestedDisconnect) {
            _connectionState.value = BleConnectionState.IDLE
            BleForegroundService.stop(context)
            return
        }
        // A new binding that never passed ownership is not retried automatically, and its address
        // is not kept as the target.
        if (explicitUnboundAuthorization) {
            // A failed first binding must not leave its address behind as the auto-connect target.
            targetAddress = null
            bindingStore.clearTargetAddress()
            _connectionState.value = BleConnectionState.IDLE
            BleForegroundService.stop(context)
            Log.d(TAG, "Explicit unbound connection ended — not auto-reconnecting")
            return
        }
        _connectionState.value = BleConnectionState.DISCONNECTED
        scheduleReconnect()
    }

    private fun scheduleReconnect() {
        if (userRequestedDisconnect) return
        reconnectJob?.cancel()
        // Backoff doubles from 1000 ms and is capped: attempts 0–3 wait 1000, 2000, 4000, 8000 ms;
        // attempt 4 computes 16000 and is capped to 15000 ms, and the exponent stops growing after
        // 4.
        val delayMs = minOf(1000L * (1L shl minOf(reconnectAttempt, 4)), MAX_RECONNECT_DELAY_MS)
        // The attempt counter is incremented inside this log message, so the backoff only grows
        // because this line runs.
        Log.d(TAG, "Reconnecting in ${delayMs}ms (attempt ${++reconnectAttempt})")
        reconnectJob = scope.launch {
            delay(delayMs)
            startScan()
        }
    }

    // ── RSSI ───────────────────────────────────────────────────────────────

    private fun startRssiPolling(gatt: BluetoothGatt) {
        // The loop ends on its own once closeGatt or a new connection replaces this GATT object.
        rssiJob?.cancel()
        rssiJob = scope.launch {
            while (this@BleManager.gatt == gatt) {
                // RSSI reads are skipped while a feedback or pairing-completion write is in flight
                // so they do not compete with that write.
                if (hardwareAuthorized && notificationsReady &&
                    !feedbackWritePending && !pairingCompletionWritePending
                ) {
                    safeGatt { gatt.readRemoteRssi() }
                }
                delay(RSSI_POLL_INTERVAL_MS)
            }
        }
    }

    private fun stopRssiPolling() {
        rssiJob?.cancel()
        rssiJob = null
        _rssi.value = null
    }

    // ── Cleanup ─────────────────────────────────────────────────────────

    @Synchronized private fun closeGatt() {
        // Stops audio and polling work tied to the connection, and resets the replay stamp so play
        // requests are ignored until the next connect.
        cancelAudioTimeout()
        stopRssiPolling()
        connectedAtElapsedMs = 0L
        assembler.reset()
        legacyAudioTarget = null
        // The field is cleared before disconnecting, so callbacks from this object, including its
        // disconnect event, fail the identity check and do not reach handleDisconnected.
        val g = gatt ?: return; gatt = null
        // Without the connect permission, the old object is dropped without disconnect or close.
        if (!hasConnectPermission()) return
        try { g.disconnect(); g.close() }
        catch (e: SecurityException) { Log.e(TAG, "closeGatt SecurityException: ${e.message}") }
    }

    // ── Shutdown ─────────────────────────────────────────────────────────

    fun sendShutdown(): ShutdownResult {
        // Only authorized hardware on a revision that supports the shutdown control byte.
        if (!hardwareAuthorized) return ShutdownResult.NO_CONNECTION
        // Revisions without shutdown support, or with an unknown revision, are reported as not
        // ready rather than as disconnected.
        if (!LegacyHardwareControlPolicy.supportsShutdown(_hardwareRevision.value)) {
            return ShutdownResult.NOT_READY
        }
        if (!hasConnectPermission()) {
            Log.w(TAG, "Missing BLUETOOTH_CONNECT — cannot send shutdown")
            return ShutdownResult.NO_CONNECTION
        }
        val g = gatt ?: run { Log.w(TAG, "Cannot send shutdown: no GATT connection"); return ShutdownResult.NO_CONNECTION }
        val control = g.getService(BleGattProfile.SERVICE)
            ?.getCharacteristic(BleGattProfile.CHAR_TEXT_CONTROL)
        if (control == null) {
            Log.w(TAG, "Shutdown not ready: text-control characteristic missing — rediscovering")
            // A missing control characteristic triggers a fresh service discovery; a later call
            // may then find it.
            safeGatt { g.discoverServices() }
            return ShutdownResult.NOT_READY
        }
        // The shutdown control byte; only success in queueing the write is reported, not the
        // pendant's reaction.
        val data = byteArrayOf(0x40)
        var queued = false
        safeGatt {
            queued = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                g.writeCharacteristic(control, data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == BluetoothGatt.GATT_SUCCESS
            } else {
                @Suppress("DEPRECATION")
                control.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                @Suppress("DEPRECATION")
                control.value = data
                @Suppress("DEPRECATION")
                g.writeCharacteristic(control)
            }
            if (queued) Log.d(TAG, "Queued legacy shutdown (0x40)")
        }
        return if (queued) ShutdownResult.SENT else ShutdownResult.NOT_READY
    }

    internal fun safeDeviceName(device: BluetoothDevice): String {
        // Reading the name needs the connect permission from API 31 on, so without it a generic
        // label is returned.
        if (!hasConnectPermission()) return "device"
        return try {
            device.name ?: device.address
        } catch (e: SecurityException) {
            "device"
        }
    }

    /**
     * Times are in milliseconds; FIRMWARE_MIN_BATTERY_PERCENT is a percentage compared in
     * firmwarePowerEvidence.
     */
    private companion object {
        const val TAG = "BleManager"
        const val CONTROL_REPLAY_GUARD_MS = 3000L
        const val FIRMWARE_MIN_BATTERY_PERCENT = 30
        const val DISCOVERY_TIMEOUT_MS = 12000L
        const val HOLDER_GATE_RECHECK_MS = 10000L
        const val MAX_RECONNECT_DELAY_MS = 15000L
        const val PRESENCE_HEARTBEAT_MS = 20000L
        const val RSSI_POLL_INTERVAL_MS = 10000L
    }
}
