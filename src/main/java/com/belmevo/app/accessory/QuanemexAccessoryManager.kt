/*
 * Keeps track of the BLE accessories the user has enrolled and holds at most one GATT connection
 * to the selected accessory or to an accessory being enrolled. Connection setup runs as a chain of
 * callbacks in this order: connect, MTU request, service discovery, logical-link selection, Device
 * Info, notification enabling one descriptor at a time, an optional battery read, and finally
 * finishSetup, which records the accessory and tells consumers the link is up. Outgoing messages
 * are encoded, cut into chunks, framed by the packet router and written from a queue one write at
 * a time. Incoming notifications are decoded by the router into control messages, which go to the
 * active lease or the audio callbacks, or into audio frames. Records are stored as JSON in
 * encrypted preferences without runtime fields. Account metadata is fetched and updated through
 * the cloud API on IO, and the merge runs back on Main.
 */
package com.belmevo.app.accessory

import ai.quanemex.devices.DeviceAgentState
import ai.quanemex.devices.DeviceAgentStatus
import ai.quanemex.devices.DeviceAudio
import ai.quanemex.devices.DeviceAudioError
import ai.quanemex.devices.DeviceAudioException
import ai.quanemex.devices.DeviceAudioFragmentAssembler
import ai.quanemex.devices.DeviceBattery
import ai.quanemex.devices.DeviceInfo
import ai.quanemex.devices.DeviceInfoCodec
import ai.quanemex.devices.DeviceLineDecoder
import ai.quanemex.devices.DeviceMessage
import ai.quanemex.devices.DeviceMessageCodec
import ai.quanemex.devices.LogicalChannel
import ai.quanemex.devices.LogicalLink
import ai.quanemex.devices.LogicalLinkRegistry
import ai.quanemex.devices.LogicalPacketRouter
import ai.quanemex.devices.TransportDescriptor

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid

import androidx.core.content.ContextCompat
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

import com.belmevo.app.ble.BleForegroundService
import com.belmevo.app.data.remote.QuanemexCloudAPI

import dagger.hilt.android.qualifiers.ApplicationContext

import java.io.ByteArrayOutputStream
import java.util.UUID

import javax.inject.Inject
import javax.inject.Singleton

import kotlin.collections.ArrayDeque

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * A connection is wanted only while a lease is active or device-audio callbacks are set; most
 * paths check that pair before reconnecting. Every connect attempt begins with closeGatt, so
 * per-connection state never carries over from one attempt to the next.
 */
@Singleton
class QuanemexAccessoryManager @Inject constructor(
    @ApplicationContext private val context: Context,
    internal val api: QuanemexCloudAPI,
) {
    /**
     * Each scan result is inserted into the discovered list or replaces the entry with the same
     * address, and the list is kept sorted strongest signal first. The same callback also starts
     * the connection when the result is the current target.
     */
    @SuppressLint("MissingPermission")
    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // The address is the key for de-duplication and for matching the enrollment target, so
            // a result without one cannot be used.
            val address = result.device.address ?: return
            // The name from the advertisement is preferred. If the device's name lookup fails, for
            // example because a permission is missing, the name becomes null instead of throwing.
            val name = result.scanRecord?.deviceName ?: runCatching { result.device.name }.getOrNull()
            val next = DiscoveredAccessory(address, name, result.rssi, System.currentTimeMillis())
            val current = _discovered.value.toMutableList()
            val index = current.indexOfFirst { it.address == address }
            if (index >= 0) {
                current[index] = next
            } else {
                current.add(next)
            }
            // Example of the ordering: entries at -70 and -50 plus a new result at -60 come out as
            // -50, -60, -70.
            _discovered.value = current.sortedByDescending { it.rssi }

            // An enrollment candidate always wins. Without one, the selected address is the target
            // only if a lease or audio callbacks want a connection and that address belongs to a
            // remembered accessory; otherwise the target is null and nothing connects.
            val targetAddress = enrollmentCandidate ?: _selectedAddress.value
                .takeIf {
                    (activeLease != null || deviceAudioCallbacks != null) &&
                        _accessories.value.any { accessory -> accessory.peripheralAddress == it }
                }
            // Requiring gatt to be null stops repeated advertisements from opening a second
            // connection while one is already pending.
            if (targetAddress == address && gatt == null) {
                // The name and RSSI captured here are read later by finishSetup to build the
                // record and to label the foreground service.
                connectedName = name
                connectedRssi = result.rssi
                stopScan()
                // autoConnect is false, so this is a direct connection attempt over the LE
                // transport on the 1M PHY. Callbacks are delivered through the main-looper
                // handler, so they run on the main thread.
                gatt = result.device.connectGatt(
                    context,
                    false,
                    gattCallback,
                    BluetoothDevice.TRANSPORT_LE,
                    BluetoothDevice.PHY_LE_1M_MASK,
                    bluetoothCallbackHandler
                )
                // A null result means the connection never started. The error is shown and
                // scanning resumes so that a later advertisement can retry.
                if (gatt == null) {
                    _enrollmentError.value = "BLE connection could not start"
                    startScan()
                    return
                }
                // This only changes a record that is already remembered. A new enrollment
                // candidate has no record yet, so the map leaves the list as it was.
                updateConnection(address, AccessoryConnectionState.CONNECTING)
            }
        }

        override fun onScanFailed(errorCode: Int) {
            // Clearing the flag lets the next startScan try again instead of returning early.
            scannerActive = false
            _enrollmentError.value = "BLE scan failed ($errorCode)"
        }
    }

    /**
     * The SupervisorJob keeps one failed cloud call from cancelling the others. Each launch
     * switches to Main before it touches the state flows.
     */
    private val apiScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val bluetoothCallbackHandler = Handler(Looper.getMainLooper())
    private val bluetoothManager =
        context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    /**
     * The adapter is read again on every access. When it is null, the scan start and stop calls do
     * nothing.
     */
    private val adapter: BluetoothAdapter? get() = bluetoothManager.adapter
    /**
     * Both the accessory records and the selected address are stored in this encrypted preferences
     * file.
     */
    private val prefs = EncryptedSharedPreferences.create(
        context,
        "quanemex_accessories",
        MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    /**
     * Records are loaded once at construction. loadRecords gives them the REMEMBERED state with no
     * battery level and no RSSI.
     */
    internal val _accessories = MutableStateFlow(loadRecords())
    val accessories = _accessories.asStateFlow()
    /**
     * Holds only the results of the current scan. beginDiscovery empties it.
     */
    private val _discovered = MutableStateFlow<List<DiscoveredAccessory>>(emptyList())
    val discovered = _discovered.asStateFlow()

    // The stored selection is kept only while it still names a remembered accessory.
    private val _selectedAddress = MutableStateFlow(
        prefs.getString(SELECTED_KEY, null)
            ?.takeIf { stored -> _accessories.value.any { it.peripheralAddress == stored } }
            ?: _accessories.value.firstOrNull()?.peripheralAddress
    )
    val selectedAddress = _selectedAddress.asStateFlow()
    private val _isDiscovering = MutableStateFlow(false)
    val isDiscovering = _isDiscovering.asStateFlow()
    private val _enrollmentError = MutableStateFlow<String?>(null)
    val enrollmentError = _enrollmentError.asStateFlow()
    /**
     * Holds at most one snapshot per source, because publishAgentStatus replaces the entry for
     * that source.
     */
    private val _statuses = MutableStateFlow<List<AccessoryStatusSnapshot>>(emptyList())
    val statuses = _statuses.asStateFlow()
    /**
     * Holds at most one pending collision. refreshAccountMetadata sets a new one only while this
     * is empty.
     */
    internal val _metadataCollision = MutableStateFlow<AccessoryMetadataCollision?>(null)
    val metadataCollision = _metadataCollision.asStateFlow()

    /**
     * Seeded with the bundled descriptors. Descriptors added through registerTransportDescriptor
     * change the scan filters from the next startScan onward.
     */
    private val logicalLinkRegistry = LogicalLinkRegistry(loadBundledTransportDescriptors())
    /**
     * The one live connection. Every GATT callback compares its argument against this field and
     * ignores events from any other, stale BluetoothGatt.
     */
    private var gatt: BluetoothGatt? = null
    /**
     * Only one lease can be active; activate deactivates the previous one.
     */
    private var activeLease: AccessoryLease? = null
    private var deviceAudioCallbacks: DeviceAudioCallbacks? = null
    private var scannerActive = false
    private var enrollmentCandidate: String? = null
    /**
     * Set only when the connection state becomes STATE_CONNECTED, so it stays null while a
     * connection is still pending.
     */
    private var connectedAddress: String? = null
    private var connectedInfo: DeviceInfo? = null
    private var connectedBattery: Int? = null
    private var connectedName: String? = null
    private var connectedRssi: Int? = null
    private var logicalLink: LogicalLink? = null
    private var packetRouter: LogicalPacketRouter? = null
    private var downlink: BluetoothGattCharacteristic? = null
    /**
     * Android GATT runs one operation at a time, so descriptors are written one by one.
     * notificationInFlight holds the characteristic whose write is outstanding.
     */
    private val notificationQueue = ArrayDeque<BluetoothGattCharacteristic>()
    /**
     * Used in finishSetup to decide whether the audio uplink is really live, and in
     * handleControlUplink to avoid enabling it twice.
     */
    private val enabledNotificationUuids = linkedSetOf<UUID>()
    private var notificationInFlight: BluetoothGattCharacteristic? = null
    /**
     * On compatibility links, collects control-uplink bytes until the first newline, which ends
     * the Device Info line.
     */
    private val compatibilityInfoBuffer = ByteArrayOutputStream()
    private var audioFragmentAssembler = DeviceAudioFragmentAssembler()
    private val uplinkDecoder = DeviceLineDecoder()
    /**
     * Starts at 20, the payload of the default 23-byte ATT MTU minus the 3-byte header.
     * onMtuChanged raises it after a successful negotiation.
     */
    private var mtuPayload = 20
    /**
     * When true, a write is outstanding and writeNext waits for onCharacteristicWrite before
     * starting the next chunk.
     */
    private var writeInFlight = false
    /**
     * Discovery can be requested from two paths, the failed MTU request and onMtuChanged. This
     * flag makes sure it starts only once per connection.
     */
    private var servicesRequested = false
    private val writeChunks = ArrayDeque<PendingAccessoryWrite>()
    /**
     * Maps each interaction key to the last sequence number accepted for it, in insertion order.
     * It is cleared on release, on disconnect and on close.
     */
    private val interactionSequences = linkedMapOf<String, Long>()
    /**
     * Only messages whose required profile is in this set go through the sequence check in
     * acceptInteractionSequence.
     */
    private val interactionProfiles = setOf(
        "navigation/1",
        "keys/1",
        "rotary/1",
        "voice/1",
        "text/1",
        "usage/1",
        "config/1",
    )

    /**
     * Each handler first drops events for a BluetoothGatt that is not the current one, so
     * callbacks from a replaced connection cannot change the new connection's state.
     */
    @SuppressLint("MissingPermission")
    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            // A stale connection that reports it has disconnected is closed here to free its
            // resources.
            if (this@QuanemexAccessoryManager.gatt != gatt) {
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    gatt.close()
                }
                return
            }
            // Any status other than success is handled as a disconnect, even if newState says the
            // device is connected.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                handleDisconnected(gatt)
                return
            }
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    connectedAddress = gatt.device.address
                    servicesRequested = false
                    // Asks for an MTU of 517. If the request cannot start, discovery begins at
                    // once; otherwise onMtuChanged continues the setup.
                    if (!gatt.requestMtu(517)) requestServiceDiscovery(gatt)
                }
                BluetoothProfile.STATE_DISCONNECTED -> handleDisconnected(gatt)
            }
        }

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            if (this@QuanemexAccessoryManager.gatt != gatt) return
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Example: a negotiated MTU of 517 gives 514 bytes of payload, and 23 gives 20. A
                // reported MTU of 20 would give 17, which is raised back to 20.
                mtuPayload = (mtu - 3).coerceAtLeast(20)
            }
            // Discovery goes ahead even when the MTU change failed, with the payload size left as
            // it was.
            requestServiceDiscovery(gatt)
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            if (this@QuanemexAccessoryManager.gatt != gatt) return
            if (status != BluetoothGatt.GATT_SUCCESS) {
                failSetup("Required Quanemex characteristics are missing")
                return
            }
            // The registry picks the preferred link from the set of service UUIDs the device
            // exposes. If no link is supported, setup fails.
            val link = logicalLinkRegistry.preferred(
                gatt.services.map { it.uuid }.toSet()
            ) ?: run {
                failSetup("No supported logical link was discovered")
                return
            }
            val service = gatt.getService(link.serviceUuid)
            // A native link needs only the two control channels. A compatibility link needs every
            // channel, except that mapNotNull drops channels for which the link defines no UUID.
            val requiredChannels = when (link) {
                is LogicalLink.Native -> {
                    listOf(LogicalChannel.CONTROL_DOWN, LogicalChannel.CONTROL_UP)
                }
                is LogicalLink.Compatibility -> LogicalChannel.entries.toList()
            }
            val requiredUuids = requiredChannels.mapNotNull { link.characteristicUuid(it) }.toSet()
            if (
                service == null ||
                requiredUuids.any { service.getCharacteristic(it) == null }
            ) {
                failSetup("Required logical-link characteristics are missing")
                return
            }
            // A native link gets a capacity of at least 64 even when mtuPayload is smaller; for
            // example, 20 becomes 64. A compatibility link uses mtuPayload as it is.
            val payloadCapacity = if (link is LogicalLink.Native) {
                maxOf(64, mtuPayload)
            } else {
                mtuPayload
            }
            // If the router constructor throws, for example when the capacity is too small for the
            // link, the result is null and setup fails.
            val router = runCatching {
                LogicalPacketRouter(link, payloadCapacity)
            }.getOrNull()
            if (router == null) {
                failSetup("Negotiated ATT payload is below the transport requirement")
                return
            }
            logicalLink = link
            packetRouter = router
            downlink = service.getCharacteristic(link.characteristicUuid(LogicalChannel.CONTROL_DOWN))
            // On a native link, Device Info is read from a characteristic and handled in
            // handleCharacteristicRead. On a compatibility link, it arrives as a line on the
            // control uplink, so only that uplink's notifications are enabled at this point.
            if (link is LogicalLink.Native) {
                val infoCharacteristic = service.getCharacteristic(DEVICE_INFO_UUID)
                if (infoCharacteristic == null) {
                    failSetup("Device Info is missing")
                    return
                }
                if (!gatt.readCharacteristic(infoCharacteristic)) {
                    failSetup("Device Info read could not start")
                }
            } else {
                // Reset so that bytes left from an earlier attempt cannot become the start of the
                // new Device Info line.
                compatibilityInfoBuffer.reset()
                val uplink = service.getCharacteristic(
                    link.characteristicUuid(LogicalChannel.CONTROL_UP)
                )
                if (uplink == null) {
                    failSetup("Control uplink is missing")
                    return
                }
                enqueueNotifications(gatt, listOf(uplink))
            }
        }

        // This is the older overload that takes the value from the characteristic. The overload
        // below receives the value directly, and both go to the same handler.
        @Deprecated("Android 12 callback")
        override fun onCharacteristicRead(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            status: Int
        ) {
            if (this@QuanemexAccessoryManager.gatt != gatt) return
            @Suppress("DEPRECATION")
            handleCharacteristicRead(gatt, characteristic, characteristic.value ?: byteArrayOf(), status)
        }

        override fun onCharacteristicRead(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray,
            status: Int
        ) {
            if (this@QuanemexAccessoryManager.gatt != gatt) return
            handleCharacteristicRead(gatt, characteristic, value, status)
        }

        // As with reads, both change overloads reduce to handleCharacteristicChanged with the
        // value bytes, and an empty array stands in for a null value.
        @Deprecated("Android 12 callback")
        override fun onCharacteristicChanged(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic
        ) {
            if (this@QuanemexAccessoryManager.gatt != gatt) return
            @Suppress("DEPRECATION")
            handleCharacteristicChanged(characteristic, characteristic.value ?: byteArrayOf())
        }

        override fun onCharacteristicChanged(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray
        ) {
            if (this@QuanemexAccessoryManager.gatt != gatt) return
            handleCharacteristicChanged(characteristic, value)
        }

        // Continues the notification queue. On success, the UUID is recorded as enabled and the
        // next descriptor is written. When the queue is empty, setup finishes, unless a
        // compatibility link is still waiting for Device Info.
        override fun onDescriptorWrite(
            gatt: BluetoothGatt,
            descriptor: BluetoothGattDescriptor,
            status: Int
        ) {
            if (this@QuanemexAccessoryManager.gatt != gatt) return
            // A descriptor write that this queue did not start, or one for a different
            // characteristic, is ignored.
            val pending = notificationInFlight ?: return
            if (pending.uuid != descriptor.characteristic.uuid) return
            if (status != BluetoothGatt.GATT_SUCCESS) {
                failSetup("Encrypted notification setup failed")
                return
            }
            enabledNotificationUuids += descriptor.characteristic.uuid
            notificationInFlight = null
            if (notificationQueue.isNotEmpty()) {
                enableNextNotification(gatt)
            } else if (
                logicalLink !is LogicalLink.Compatibility ||
                connectedInfo != null
            ) {
                // Compatibility links otherwise wait for Device Info on the control uplink.
                finishNotificationSetup(gatt)
            }
        }

        // Each completed write frees the slot and starts the next chunk. A failed status, or a
        // next chunk that cannot start, drops the connection and reconnects.
        override fun onCharacteristicWrite(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            status: Int
        ) {
            if (this@QuanemexAccessoryManager.gatt != gatt) return
            writeInFlight = false
            // writeNext returns true when the queue is empty or the next write started, so a
            // successful write with nothing left to send ends here.
            if (status == BluetoothGatt.GATT_SUCCESS && writeNext()) return
            reconnectAfterTransportFailure()
        }
    }

    /**
     * Returns the registry's answer about whether it accepted the descriptor. Scan filters change
     * from the next startScan.
     */
    fun registerTransportDescriptor(descriptor: TransportDescriptor): Boolean {
        return logicalLinkRegistry.register(descriptor)
    }

    /**
     * File names are sorted so the registration order is the same on every run. A file that fails
     * to decode is skipped on its own, and if the asset listing itself fails, the result is empty.
     */
    private fun loadBundledTransportDescriptors(): List<TransportDescriptor> {
        return runCatching {
            context.assets.list("quanemex-device-integrations")
                .orEmpty()
                .asSequence()
                .filter { it.endsWith(".quanemex-device.json") }
                .sorted()
                .mapNotNull { name ->
                    runCatching {
                        context.assets.open("quanemex-device-integrations/$name").use { input ->
                            TransportDescriptor.decode(input.readBytes())
                        }
                    }.getOrNull()
                }
                .toList()
        }.getOrDefault(emptyList())
    }

    /**
     * Setting callbacks starts a connection to the selected accessory. Clearing them closes the
     * connection only when no lease still needs it.
     */
    fun configureDeviceAudio(callbacks: DeviceAudioCallbacks?) {
        deviceAudioCallbacks = callbacks
        if (callbacks == null) {
            if (activeLease == null) closeGatt()
        } else {
            connectSelected()
        }
    }

    /**
     * Clears earlier results and errors, drops any connection and scans. With no candidate set, a
     * result is connected to only if it is the selected accessory and a lease or audio callbacks
     * are active.
     */
    fun beginDiscovery() {
        enrollmentCandidate = null
        _enrollmentError.value = null
        _discovered.value = emptyList()
        _isDiscovering.value = true
        closeGatt()
        startScan()
    }

    fun stopDiscovery() {
        _isDiscovering.value = false
        enrollmentCandidate = null
        closeGatt()
        if (activeLease != null || deviceAudioCallbacks != null) connectSelected()
    }

    /**
     * Only addresses seen in the current discovery list are accepted. The scan restarts so that
     * the next advertisement from that address matches the candidate and connects.
     */
    fun confirmEnrollment(address: String) {
        if (_discovered.value.none { it.address == address }) return
        enrollmentCandidate = address
        _enrollmentError.value = null
        closeGatt()
        startScan()
    }

    /**
     * Addresses that are not remembered are ignored. The selection is persisted, the old
     * connection dropped and a new one opened only if something still wants it.
     */
    fun select(address: String) {
        if (_accessories.value.none { it.peripheralAddress == address }) return
        _selectedAddress.value = address
        prefs.edit().putString(SELECTED_KEY, address).apply()
        closeGatt()
        if (activeLease != null || deviceAudioCallbacks != null) connectSelected()
    }

    fun updateMetadata(
        address: String,
        customName: String?,
        userNumber: String?,
        note: String?,
        shareSessionLabels: Boolean
    ) {
        // The values pass through AccessoryFactBuilder.boundedOptional with limits of 64, 32 and
        // 256.
        val normalizedName = AccessoryFactBuilder.boundedOptional(customName, 64)
        val normalizedUserNumber = AccessoryFactBuilder.boundedOptional(userNumber, 32)
        val normalizedNote = AccessoryFactBuilder.boundedOptional(note, 256)
        // An unknown address leaves the list unchanged but still persists it. syncMetadata then
        // finds no record and is not called.
        val next = _accessories.value.map {
            if (it.peripheralAddress == address) {
                it.copy(
                    customName = normalizedName,
                    userNumber = normalizedUserNumber,
                    note = normalizedNote,
                    shareSessionLabels = shareSessionLabels
                )
            } else {
                it
            }
        }
        _accessories.value = next
        persist(next)
        next.firstOrNull { it.peripheralAddress == address }?.let(::syncMetadata)
    }

    /**
     * Removes the accessory only on this device and leaves the cloud metadata alone. The
     * connection is dropped if it belongs to that address, including a connection that is still
     * pending.
     */
    fun revokeLocal(address: String) {
        if (connectedAddress == address || gatt?.device?.address == address) closeGatt()
        val next = _accessories.value.filterNot { it.peripheralAddress == address }
        _accessories.value = next
        // When the removed accessory was selected, the selection moves to the first remaining
        // record, or is removed from storage when none are left.
        if (_selectedAddress.value == address) {
            val fallback = next.firstOrNull()?.peripheralAddress
            _selectedAddress.value = fallback
            prefs.edit().apply {
                if (fallback == null) remove(SELECTED_KEY) else putString(SELECTED_KEY, fallback)
            }.apply()
        }
        persist(next)
    }

    /**
     * The cloud key is accountMetadataKey, or instanceKey when there is none. The local key is
     * cleared only after the API call succeeds. The list is read again after the call, so edits
     * made in the meantime are kept.
     */
    fun removeAccountMetadata(address: String) {
        val record = _accessories.value.firstOrNull { it.peripheralAddress == address } ?: return
        apiScope.launch(Dispatchers.Main) {
            val removed = runCatching {
                withContext(Dispatchers.IO) {
                    api.removeAccessoryMetadata(record.accountMetadataKey ?: record.instanceKey)
                }
            }.isSuccess
            if (removed) {
                val cleared = _accessories.value.map {
                    if (it.peripheralAddress == address) it.copy(accountMetadataKey = null) else it
                }
                _accessories.value = cleared
                persist(cleared)
            }
        }
    }

    /**
     * A failed fetch leaves everything unchanged. Each record is matched by its metadata key
     * first. If that fails, a case-insensitive device-id match raises a collision, and only the
     * first one while none is pending, and the record itself stays unchanged.
     */
    fun refreshAccountMetadata() {
        apiScope.launch(Dispatchers.Main) {
            val metadata = runCatching { withContext(Dispatchers.IO) { api.getAccessoryMetadata() } }.getOrNull() ?: return@launch
            val merged = _accessories.value.map { record ->
                val byKey = metadata.firstOrNull { it.instanceKey == (record.accountMetadataKey ?: record.instanceKey) }
                if (byKey != null) {
                    record.copy(
                        customName = byKey.customName,
                        userNumber = byKey.userNumber,
                        note = byKey.note,
                        shareSessionLabels = byKey.shareSessionLabels,
                        accountMetadataKey = byKey.instanceKey
                    )
                } else {
                    val deviceId = record.deviceId
                    val legacy = deviceId?.let { id ->
                        metadata.firstOrNull { it.deviceId.equals(id, ignoreCase = true) }
                    }
                    if (legacy != null && _metadataCollision.value == null) {
                        _metadataCollision.value = collision(record.peripheralAddress, legacy)
                    }
                    record
                }
            }
            _accessories.value = merged
            persist(merged)
        }
    }

    /**
     * Linking copies the existing cloud values and key onto the record. Keeping them separate
     * gives the record its own instanceKey as the key and upserts it with the "separate" policy,
     * so the server's collision flag no longer blocks the write.
     */
    fun resolveMetadataCollision(linkExisting: Boolean) {
        val collision = _metadataCollision.value ?: return
        _metadataCollision.value = null
        val merged = _accessories.value.map { record ->
            if (record.peripheralAddress == collision.peripheralAddress) {
                if (linkExisting) {
                    record.copy(
                        customName = collision.existingCustomName,
                        userNumber = collision.existingUserNumber,
                        note = collision.existingNote,
                        shareSessionLabels = collision.existingShareSessionLabels,
                        accountMetadataKey = collision.existingInstanceKey
                    )
                } else {
                    record.copy(accountMetadataKey = record.instanceKey)
                }
            } else {
                record
            }
        }
        _accessories.value = merged
        persist(merged)
        if (!linkExisting) {
            merged.firstOrNull { it.peripheralAddress == collision.peripheralAddress }
                ?.let { syncMetadata(it, collisionPolicy = "separate") }
        }
    }

    fun dismissMetadataCollision() {
        _metadataCollision.value = null
    }

    /**
     * The lease has no effect until activate; its callbacks are invoked by this manager.
     */
    fun makeLease(
        owner: String,
        onMessage: (DeviceMessage) -> Unit,
        onConnection: (Boolean) -> Unit
    ) = AccessoryLease(owner, this, onMessage, onConnection)

    /**
     * Sends nothing unless the connected device supports status v1. Entries are sorted by slot and
     * cut to the device's statusSlots; for example, with 2 slots, entries for slots 3, 1 and 2
     * become 1 and 2.
     */
    fun publishStatus(statuses: List<AccessoryStatusSnapshot>): Boolean {
        val info = connectedInfo?.takeIf { it.supportsStatusV1 } ?: return false
        // Labels go out only when the connected accessory's record has shareSessionLabels set. A
        // missing record counts as not allowed.
        val canExposeLabels = _accessories.value.firstOrNull {
            it.peripheralAddress == connectedAddress
        }?.shareSessionLabels == true
        val message = DeviceMessage.Status(
            statuses
                .sortedBy { it.source.slot }
                .take(info.capabilities.statusSlots)
                .map {
                    DeviceAgentStatus(
                        slot = it.source.slot,
                        state = when (it.state) {
                            AccessoryAgentState.IDLE -> DeviceAgentState.IDLE
                            AccessoryAgentState.THINKING -> DeviceAgentState.THINKING
                            AccessoryAgentState.WORKING -> DeviceAgentState.WORKING
                            AccessoryAgentState.COMPLETE -> DeviceAgentState.COMPLETE
                            AccessoryAgentState.NEEDS_INPUT -> DeviceAgentState.NEEDS_INPUT
                            AccessoryAgentState.ERROR -> DeviceAgentState.ERROR
                        },
                        label = if (canExposeLabels) {
                            AccessoryFactBuilder.boundedOptional(it.sharedLabel, 64)
                        } else {
                            null
                        }
                    )
                }
        )
        // Goes through send(bytes), so this returns false when no lease is active. A message that
        // cannot be encoded also returns false.
        return send(DeviceMessageCodec.encode(message) ?: return false)
    }

    /**
     * An update identical to the stored one is ignored. Otherwise the snapshot for this source is
     * replaced with a fresh timestamp, and the whole list is published with the result discarded.
     */
    fun publishAgentStatus(
        source: AccessoryAgentSource,
        sessionKey: String,
        state: AccessoryAgentState,
        sharedLabel: String?
    ) {
        val current = _statuses.value.firstOrNull { it.source == source }
        if (
            current?.sessionKey == sessionKey &&
            current.state == state &&
            current.sharedLabel == sharedLabel
        ) return
        _statuses.value = _statuses.value.filterNot { it.source == source } + AccessoryStatusSnapshot(
            source = source,
            sessionKey = sessionKey,
            state = state,
            updatedAtMillis = System.currentTimeMillis(),
            sharedLabel = sharedLabel
        )
        publishStatus(_statuses.value)
    }

    /**
     * The previous lease is deactivated and discovery or enrollment ends before the selected
     * accessory is connected.
     */
    internal fun activate(lease: AccessoryLease) {
        activeLease?.active = false
        activeLease = lease
        lease.active = true
        _isDiscovering.value = false
        enrollmentCandidate = null
        connectSelected()
    }

    /**
     * Only the current lease can release. The connection stays open while audio callbacks still
     * need it.
     */
    internal fun release(lease: AccessoryLease) {
        if (activeLease !== lease) return
        lease.active = false
        activeLease = null
        interactionSequences.clear()
        lease.onConnection(false)
        if (deviceAudioCallbacks == null) closeGatt()
    }

    /**
     * Reference equality makes sure that only the lease object that was activated can send.
     */
    internal fun send(message: DeviceMessage, lease: AccessoryLease): Boolean {
        if (activeLease !== lease || !lease.active) return false
        return sendMessage(message)
    }

    /**
     * The connected device must support the message's required profile. Audio credit and cancel
     * messages go on FLOW_DOWN, and everything else goes on CONTROL_DOWN.
     */
    private fun sendMessage(message: DeviceMessage): Boolean {
        if (connectedInfo?.supportsProfile(message.requiredProfile) != true) return false
        val channel = when (message) {
            is DeviceMessage.AudioCredit, is DeviceMessage.AudioCancel -> {
                LogicalChannel.FLOW_DOWN
            }
            else -> LogicalChannel.CONTROL_DOWN
        }
        val payload = DeviceMessageCodec.encode(message) ?: return false
        return sendRouted(channel, payload)
    }

    /**
     * Raw bytes skip the profile check but still need an active lease.
     */
    internal fun send(bytes: ByteArray): Boolean {
        if (activeLease?.active != true) return false
        return sendRouted(LogicalChannel.CONTROL_DOWN, bytes)
    }

    /**
     * Device-audio messages need no lease, only the audio profile.
     */
    internal fun sendDeviceAudio(message: DeviceMessage): Boolean {
        if (message.requiredProfile != "device-audio/1") return false
        return sendMessage(message)
    }

    /**
     * Needs a live link, router and target characteristic. The message must be non-empty and no
     * larger than the smaller of 4096 and the device's maxMessageBytes; for example, a
     * maxMessageBytes of 8000 still caps the message at 4096.
     */
    private fun sendRouted(channel: LogicalChannel, bytes: ByteArray): Boolean {
        val info = connectedInfo ?: return false
        val link = logicalLink ?: return false
        val router = packetRouter ?: return false
        val characteristicUuid = link.characteristicUuid(channel) ?: return false
        val target = gatt?.getService(link.serviceUuid)?.getCharacteristic(characteristicUuid) ?: return false
        if (bytes.isEmpty() || bytes.size > minOf(4096, info.maxMessageBytes.toInt())) {
            return false
        }
        // Example: a 1000-byte message on a native link with mtuPayload 244 becomes chunks of 244,
        // 244, 244, 244 and 24. On a compatibility link, the chunk size is the smaller of the
        // descriptor's maximum and mtuPayload minus 1.
        val payloadSize = when (link) {
            is LogicalLink.Native -> mtuPayload
            is LogicalLink.Compatibility -> minOf(link.descriptor.maximumPayloadBytes, mtuPayload - 1)
        }
        val chunks = bytes.asList().chunked(payloadSize)
        // If any chunk fails to encode, sendRouted returns false before anything is queued.
        val encoded = chunks.map { chunk ->
            runCatching {
                router.encodeDownlink(channel, chunk.toByteArray())
            }.getOrNull() ?: return false
        }.map { PendingAccessoryWrite(target, it) }
        val queuedBytes = writeChunks.sumOf { it.bytes.size }
        // The encoded bytes already queued plus the new chunks must not exceed 8192, or the whole
        // message is refused.
        if (queuedBytes + encoded.sumOf { it.bytes.size } > 8192) return false
        writeChunks.addAll(encoded)
        if (writeNext()) return true
        // If the first write cannot start, the whole queue is dropped, including chunks left from
        // earlier messages.
        writeChunks.clear()
        return false
    }

    /**
     * The connection itself is started by scanCallback when an advertisement from the selected
     * address arrives. When the selected address is not among the remembered accessories, the scan
     * is stopped again at once.
     */
    @SuppressLint("MissingPermission")
    private fun connectSelected() {
        val address = _selectedAddress.value ?: return
        if (!hasScanPermission()) return
        closeGatt()
        startScan()
        if (_accessories.value.any { it.peripheralAddress == address }) return
        stopScan()
    }

    /**
     * One filter is built for each discovery service UUID in the registry, and the scan runs in
     * low-latency mode. The active flag is set only when a scanner exists.
     */
    @SuppressLint("MissingPermission")
    private fun startScan() {
        if (scannerActive || !hasScanPermission()) return
        adapter?.bluetoothLeScanner?.let { scanner ->
            val filters = logicalLinkRegistry.getDiscoveryServiceUuids().map { serviceUuid ->
                ScanFilter.Builder().setServiceUuid(ParcelUuid(serviceUuid)).build()
            }
            scanner.startScan(filters, ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback)
            scannerActive = true
        }
    }

    /**
     * Returns early when no scan is running, so closeGatt can call this freely.
     */
    @SuppressLint("MissingPermission")
    private fun stopScan() {
        if (!scannerActive || !hasScanPermission()) return
        adapter?.bluetoothLeScanner?.stopScan(scanCallback)
        scannerActive = false
    }

    /**
     * A second call for the same connection is ignored until disconnect or close resets the flag.
     */
    @SuppressLint("MissingPermission")
    private fun requestServiceDiscovery(gatt: BluetoothGatt) {
        if (servicesRequested) return
        servicesRequested = true
        if (!gatt.discoverServices()) {
            failSetup("Service discovery could not start")
        }
    }

    /**
     * Handles the Device Info read on native links and the battery read at the end of setup.
     */
    private fun handleCharacteristicRead(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray,
        status: Int
    ) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            // A failed battery read does not stop setup; the accessory is recorded without a
            // battery level.
            if (characteristic.uuid == BATTERY_LEVEL_UUID) {
                connectedBattery = null
                finishSetup()
            } else {
                failSetup("Characteristic read failed")
            }
            return
        }
        when (characteristic.uuid) {
            // A Device Info value that fails to decode ends the setup. The service and uplink are
            // looked up through the fixed native UUIDs, not through the link.
            DEVICE_INFO_UUID -> {
                connectedInfo = DeviceInfoCodec.decode(value) ?: run {
                    failSetup("Device Info is invalid")
                    return
                }
                val service = gatt.getService(SERVICE_UUID) ?: run {
                    failSetup("Native service is missing")
                    return
                }
                val controlUplink = service.getCharacteristic(UPLINK_UUID) ?: run {
                    failSetup("Uplink is missing")
                    return
                }
                // The control uplink always comes first. The audio uplink is added only when the
                // device supports device audio and the characteristic exists.
                val requestedNotifications = buildList {
                    add(controlUplink)
                    connectedInfo?.takeIf {
                        it.supportsDeviceAudioV1
                    }?.let {
                        service.getCharacteristic(AUDIO_UPLINK_UUID)?.let(::add)
                    }
                }
                enqueueNotifications(gatt, requestedNotifications)
            }
            BATTERY_LEVEL_UUID -> {
                connectedBattery = DeviceBattery.decodeLevel(value)
                finishSetup()
            }
        }
    }

    /**
     * Battery notifications update only the live record. Other notifications are decoded by the
     * router, and on a native link the characteristic decides the expected channel.
     */
    private fun handleCharacteristicChanged(
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray
    ) {
        if (characteristic.uuid == BATTERY_LEVEL_UUID) {
            connectedBattery = DeviceBattery.decodeLevel(value)
            refreshLiveRecord()
            return
        }
        val link = logicalLink ?: return
        val router = packetRouter ?: return
        // On a compatibility link, the expected channel is null and the router works out the
        // channel from the packet. On a native link, notifications from unknown characteristics
        // are dropped.
        val expectedChannel = if (link is LogicalLink.Native) {
            when (characteristic.uuid) {
                UPLINK_UUID -> LogicalChannel.CONTROL_UP
                AUDIO_UPLINK_UUID -> LogicalChannel.AUDIO_UP
                else -> return
            }
        } else {
            null
        }
        val packet = runCatching {
            router.decodeUplink(value, expectedChannel)
        }.getOrNull()
        // A packet that fails to decode is reported to the audio callbacks as a transport failure,
        // whatever channel it came on.
        if (packet == null) {
            deviceAudioCallbacks?.onTransportFailure()
            return
        }
        when (packet.channel) {
            LogicalChannel.CONTROL_UP -> handleControlUplink(packet.payload)
            LogicalChannel.AUDIO_UP -> handleAudioUplink(packet.payload)
            else -> Unit
        }
    }

    /**
     * Until a compatibility link has Device Info, control-uplink bytes are collected as the Device
     * Info line. After that, they go through the line decoder as messages.
     */
    private fun handleControlUplink(value: ByteArray) {
        if (logicalLink is LogicalLink.Compatibility && connectedInfo == null) {
            // The buffer plus the new bytes may not exceed 4097. For example, 4000 bytes buffered
            // and 100 new gives 4000 > 3997, so setup fails.
            if (
                value.size > 4097 ||
                compatibilityInfoBuffer.size() >
                4097 - value.size
            ) {
                failSetup("Compatibility Device Info is too large")
                return
            }
            compatibilityInfoBuffer.write(value)
            val buffered = compatibilityInfoBuffer.toByteArray()
            // A CR just before the first LF is trimmed. For example, "abc\r\nXY" yields the info
            // "abc" and leaves "XY" as remaining uplink.
            val delimiter = buffered.indexOf('\n'.code.toByte())
            if (delimiter < 0) return
            val infoEnd = if (delimiter > 0 && buffered[delimiter - 1] == '\r'.code.toByte()) {
                delimiter - 1
            } else {
                delimiter
            }
            val info = DeviceInfoCodec.decode(buffered.copyOfRange(0, infoEnd)) ?: run {
                failSetup("Compatibility Device Info is invalid")
                return
            }
            // Compatibility devices must report a device id; otherwise setup fails.
            if (info.identity.deviceId == null) {
                failSetup("Compatibility Device Info requires a stable device id")
                return
            }
            // The bytes after the newline are fed back through this method once connectedInfo is
            // set, so they are handled as ordinary messages.
            val remainingUplink = buffered.copyOfRange(delimiter + 1, buffered.size)
            connectedInfo = info
            compatibilityInfoBuffer.reset()
            val compatibilityLink = logicalLink ?: return
            val liveGatt = gatt ?: return
            val compatibilityService = liveGatt.getService(compatibilityLink.serviceUuid) ?: return
            val audioUplink = if (info.supportsDeviceAudioV1) {
                compatibilityLink
                    .characteristicUuid(LogicalChannel.AUDIO_UP)
                    ?.let(compatibilityService::getCharacteristic)
            } else {
                null
            }
            // If the audio uplink still needs enabling, setup finishes after that descriptor
            // write. Otherwise it finishes now.
            if (
                audioUplink != null &&
                !enabledNotificationUuids.contains(audioUplink.uuid)
            ) {
                enqueueNotifications(liveGatt, listOf(audioUplink))
            } else {
                finishNotificationSetup(liveGatt)
            }
            if (remainingUplink.isNotEmpty()) {
                handleControlUplink(remainingUplink)
            }
            return
        }
        // Messages whose profile the device does not support, and interaction messages with stale
        // sequence numbers, are dropped. Device-audio messages go to the audio callbacks, and all
        // others go to the active lease.
        uplinkDecoder.push(value).forEach { message ->
            if (
                connectedInfo?.supportsProfile(message.requiredProfile) != true ||
                !acceptInteractionSequence(message)
            ) return@forEach
            // AudioBegin and AudioCancel reset the assembler so that fragments from an earlier
            // stream cannot join the new one.
            if (message.requiredProfile == "device-audio/1") {
                when (message) {
                    is DeviceMessage.AudioBegin, is DeviceMessage.AudioCancel -> {
                        audioFragmentAssembler.reset()
                    }
                    else -> Unit
                }
                deviceAudioCallbacks?.onControl(message)
            } else {
                activeLease?.onMessage?.invoke(message)
            }
        }
    }

    /**
     * Ignored unless the device supports device audio and the router can carry it.
     */
    private fun handleAudioUplink(value: ByteArray) {
        val info = connectedInfo?.takeIf { it.supportsDeviceAudioV1 } ?: return
        val router = packetRouter
        if (router == null || !router.canCarryDeviceAudio) return
        // 192-byte payloads are whole frames; anything else is a fragment to reassemble.
        val frameBytes = runCatching {
            when {
                value.size == 192 &&
                    !audioFragmentAssembler.isCollecting() -> value
                value.size != 192 -> {
                    audioFragmentAssembler.accept(value) ?: return
                }
                else -> throw DeviceAudioException(DeviceAudioError.INVALID_FRAGMENT)
            }
        }.getOrElse {
            // Any fragment or decode error resets the assembler and reports a transport failure.
            audioFragmentAssembler.reset()
            deviceAudioCallbacks?.onTransportFailure()
            return
        }
        runCatching {
            DeviceAudio.decodeFrame(frameBytes)
        }.onSuccess { frame ->
            deviceAudioCallbacks?.onFrame(frame)
        }.onFailure {
            audioFragmentAssembler.reset()
            deviceAudioCallbacks?.onTransportFailure()
        }
    }

    /**
     * Each key's sequence number must increase strictly. For example, after 5 has been accepted,
     * another 5 is rejected and 6 is accepted. Messages without a sequence, or outside the listed
     * profiles, always pass.
     */
    private fun acceptInteractionSequence(message: DeviceMessage): Boolean {
        if (message.requiredProfile !in interactionProfiles) return true
        val sequence = message.interactionSequence ?: return true
        val previous = interactionSequences[sequence.first]
        if (previous != null && sequence.second <= previous) return false
        interactionSequences[sequence.first] = sequence.second
        return true
    }

    /**
     * Duplicate UUIDs are removed only within the given list, not against what is already queued.
     * Processing starts only when no descriptor write is outstanding.
     */
    @SuppressLint("MissingPermission")
    private fun enqueueNotifications(
        gatt: BluetoothGatt,
        characteristics: List<BluetoothGattCharacteristic>
    ) {
        val seen = linkedSetOf<UUID>()
        notificationQueue += characteristics.filter { seen.add(it.uuid) }
        if (notificationInFlight == null) enableNextNotification(gatt)
    }

    /**
     * An empty queue finishes setup, except on a compatibility link still waiting for Device Info.
     * Otherwise, notifications are switched on locally and ENABLE_NOTIFICATION_VALUE is written to
     * the characteristic's CCC descriptor.
     */
    @SuppressLint("MissingPermission")
    private fun enableNextNotification(gatt: BluetoothGatt) {
        val characteristic = notificationQueue.removeFirstOrNull()
        if (characteristic == null) {
            if (
                logicalLink !is LogicalLink.Compatibility ||
                connectedInfo != null
            ) {
                finishNotificationSetup(gatt)
            }
            return
        }
        val descriptor = characteristic.getDescriptor(CCC_UUID) ?: run {
            failSetup("Notification descriptor is missing")
            return
        }
        if (!hasConnectPermission()) {
            failSetup("Notification descriptor is missing")
            return
        }
        if (!gatt.setCharacteristicNotification(characteristic, true)) {
            failSetup("Notification setup could not start")
            return
        }
        // Set before the write so that onDescriptorWrite can match the completion to this
        // characteristic.
        notificationInFlight = characteristic
        // From API 33, writeDescriptor returns a status code; before that, it returns a boolean
        // after the value is set on the descriptor.
        val started = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            gatt.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) ==
                BluetoothStatusCodes.SUCCESS
        } else {
            @Suppress("DEPRECATION")
            run {
                descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                gatt.writeDescriptor(descriptor)
            }
        }
        if (!started) {
            failSetup("Encrypted notification setup could not start")
        }
    }

    /**
     * Reads the battery level only when Device Info declares a battery service and the
     * characteristic exists. The read's result continues in handleCharacteristicRead, and any
     * failure falls through to finishSetup without a battery level.
     */
    @SuppressLint("MissingPermission")
    private fun finishNotificationSetup(gatt: BluetoothGatt) {
        val includeBattery = connectedInfo?.capabilities?.batteryService == true
        val batteryCharacteristic = if (includeBattery) {
            gatt.getService(BATTERY_SERVICE_UUID)
                ?.getCharacteristic(BATTERY_LEVEL_UUID)
        } else {
            null
        }
        if (batteryCharacteristic == null || !hasConnectPermission()) {
            finishSetup()
            return
        }
        if (!gatt.readCharacteristic(batteryCharacteristic)) {
            finishSetup()
        }
    }

    /**
     * Does nothing without an address and Device Info. Otherwise, it builds the record from the
     * previous one, moves it to the end of the list, selects and persists it, ends enrollment,
     * notifies consumers, starts the foreground service and syncs metadata.
     */
    private fun finishSetup() {
        val address = connectedAddress ?: return
        val info = connectedInfo ?: return
        val previous = _accessories.value.firstOrNull { it.peripheralAddress == address }
        val enrolled = AccessoryRecord.enrolled(
            peripheralAddress = address,
            advertisedName = connectedName,
            info = info,
            batteryLevel = connectedBattery,
            rssi = connectedRssi,
            previous = previous
        )
        val next = _accessories.value.filterNot { it.peripheralAddress == address } + enrolled
        _accessories.value = next
        _selectedAddress.value = address
        prefs.edit().putString(SELECTED_KEY, address).apply()
        persist(next)
        enrollmentCandidate = null
        _isDiscovering.value = false
        _enrollmentError.value = null
        activeLease?.onConnection?.invoke(true)
        // Audio counts as connected only when the device supports it, mtuPayload is at least 64,
        // the router can carry audio and the audio uplink's notifications were enabled. For
        // example, mtuPayload 20 reports false.
        deviceAudioCallbacks?.let { callback ->
            callback.onConnection(
                connectedInfo?.supportsDeviceAudioV1 == true &&
                    mtuPayload >= 64 &&
                    packetRouter?.canCarryDeviceAudio == true &&
                    logicalLink
                        ?.characteristicUuid(LogicalChannel.AUDIO_UP)
                        ?.let(enabledNotificationUuids::contains) == true
            )
        }
        BleForegroundService.start(context, connectedName, FOREGROUND_OWNER)
        syncMetadata(enrolled)
    }

    /**
     * Updates only the in-memory list. persist strips battery values anyway.
     */
    private fun refreshLiveRecord() {
        val address = connectedAddress ?: return
        _accessories.value = _accessories.value.map {
            if (it.peripheralAddress == address) it.copy(batteryLevel = connectedBattery) else it
        }
    }

    private fun updateConnection(address: String, state: AccessoryConnectionState) {
        _accessories.value = _accessories.value.map {
            if (it.peripheralAddress == address) it.copy(connectionState = state) else it
        }
    }

    /**
     * A stale connection is just closed. For the current one, consumers are told before every
     * piece of per-connection state is reset, and a reconnect follows unless an enrollment is in
     * progress.
     */
    private fun handleDisconnected(disconnectedGatt: BluetoothGatt) {
        if (gatt !== disconnectedGatt) {
            disconnectedGatt.close()
            return
        }
        val address = disconnectedGatt.device.address
        BleForegroundService.stop(context, FOREGROUND_OWNER)
        updateConnection(address, AccessoryConnectionState.REMEMBERED)
        activeLease?.onConnection?.invoke(false)
        deviceAudioCallbacks?.onConnection(false)
        connectedAddress = null
        connectedInfo = null
        connectedBattery = null
        downlink = null
        logicalLink = null
        packetRouter = null
        notificationQueue.clear()
        notificationInFlight = null
        enabledNotificationUuids.clear()
        compatibilityInfoBuffer.reset()
        audioFragmentAssembler.reset()
        interactionSequences.clear()
        uplinkDecoder.reset()
        writeChunks.clear()
        writeInFlight = false
        servicesRequested = false
        disconnectedGatt.close()
        gatt = null
        if ((activeLease != null || deviceAudioCallbacks != null) && enrollmentCandidate == null) {
            connectSelected()
        }
    }

    /**
     * The message is shown through enrollmentError, which the UI reads, and the connection is
     * dropped.
     */
    private fun failSetup(message: String) {
        _enrollmentError.value = message
        closeGatt()
    }

    /**
     * Stops scanning and the foreground service, and disconnects and closes only when the connect
     * permission is held. It then resets all per-connection state. Consumers are told the link is
     * down even if nothing was connected.
     */
    @SuppressLint("MissingPermission")
    private fun closeGatt() {
        stopScan()
        BleForegroundService.stop(context, FOREGROUND_OWNER)
        val address = connectedAddress
        if (hasConnectPermission()) {
            gatt?.disconnect()
            gatt?.close()
        }
        gatt = null
        connectedAddress = null
        connectedInfo = null
        connectedBattery = null
        downlink = null
        logicalLink = null
        packetRouter = null
        notificationQueue.clear()
        notificationInFlight = null
        enabledNotificationUuids.clear()
        compatibilityInfoBuffer.reset()
        audioFragmentAssembler.reset()
        interactionSequences.clear()
        uplinkDecoder.reset()
        writeChunks.clear()
        writeInFlight = false
        servicesRequested = false
        address?.let { updateConnection(it, AccessoryConnectionState.REMEMBERED) }
        activeLease?.onConnection?.invoke(false)
        deviceAudioCallbacks?.onConnection(false)
    }

    /**
     * True means the queue is empty, a write is already in flight or the next write started. False
     * means there is no connection, no permission or the write did not start. The chunk is removed
     * before the write, so a failed chunk is lost.
     */
    @SuppressLint("MissingPermission")
    private fun writeNext(): Boolean {
        val targetGatt = gatt ?: return false
        if (writeInFlight || writeChunks.isEmpty()) return true
        if (!hasConnectPermission()) return false
        val next = writeChunks.removeFirst()
        val started = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            targetGatt.writeCharacteristic(
                next.characteristic,
                next.bytes,
                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            ) == BluetoothStatusCodes.SUCCESS
        } else {
            @Suppress("DEPRECATION")
            run {
                next.characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                next.characteristic.value = next.bytes
                targetGatt.writeCharacteristic(next.characteristic)
            }
        }
        writeInFlight = started
        if (!started) return false
        return true
    }

    /**
     * Discards queued writes and reopens the connection only if a lease or audio callbacks still
     * want it.
     */
    private fun reconnectAfterTransportFailure() {
        writeChunks.clear()
        closeGatt()
        if (activeLease != null || deviceAudioCallbacks != null) connectSelected()
    }

    /**
     * Battery level, RSSI and connection state are runtime-only. They are stored as null, null and
     * REMEMBERED.
     */
    internal fun persist(records: List<AccessoryRecord>) {
        val withoutRuntime = records.map {
            it.copy(batteryLevel = null, rssi = null, connectionState = AccessoryConnectionState.REMEMBERED)
        }
        prefs.edit().putString(RECORDS_KEY, encodeRecords(withoutRuntime).toString()).apply()
    }

    /**
     * Any error while parsing or decoding a record makes the whole list load as empty, not just
     * the bad record.
     */
    private fun loadRecords(): List<AccessoryRecord> = runCatching {
        val array = JSONArray(prefs.getString(RECORDS_KEY, "[]"))
        (0 until array.length()).map { decodeRecord(array.getJSONObject(it)) }
    }.getOrDefault(emptyList())

    /**
     * Records without a device id are never synced. With the "reject" policy, a server collision
     * becomes the pending collision. With other policies, the collision is ignored, and a null
     * response leaves the record unchanged.
     */
    private fun syncMetadata(record: AccessoryRecord, collisionPolicy: String = "reject") {
        val deviceId = record.deviceId ?: return
        apiScope.launch(Dispatchers.Main) {
            val metadata = runCatching {
                withContext(Dispatchers.IO) {
                    api.upsertAccessoryMetadata(record, collisionPolicy, record.accountMetadataKey)
                }
            }.getOrNull()
            if (metadata?.collision == true) {
                if (collisionPolicy == "reject") {
                    _metadataCollision.value = collision(record.peripheralAddress, metadata)
                }
                return@launch
            }
            metadata ?: return@launch
            // A successful response overwrites the identity and metadata fields and the metadata
            // key of the record with the same address.
            val merged = _accessories.value.map { existing ->
                if (existing.peripheralAddress == record.peripheralAddress) {
                    existing.copy(
                        deviceId = metadata.deviceId,
                        customName = metadata.customName,
                        userNumber = metadata.userNumber,
                        note = metadata.note,
                        shareSessionLabels = metadata.shareSessionLabels,
                        accountMetadataKey = metadata.instanceKey
                    )
                } else {
                    existing
                }
            }
            _accessories.value = merged
            persist(merged)
        }
    }

    internal fun collision(
        peripheralAddress: String,
        metadata: QuanemexCloudAPI.AccessoryMetadata
    ) = AccessoryMetadataCollision(
        peripheralAddress = peripheralAddress,
        existingInstanceKey = metadata.instanceKey,
        existingCustomName = metadata.customName,
        existingUserNumber = metadata.userNumber,
        existingNote = metadata.note,
        existingShareSessionLabels = metadata.shareSessionLabels
    )

    /**
     * Before Android 12 there is no runtime Bluetooth scan permission, so the check always passes
     * there. The connect check below works the same way.
     */
    private fun hasScanPermission() = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) ==
        PackageManager.PERMISSION_GRANTED

    private fun hasConnectPermission() = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) ==
        PackageManager.PERMISSION_GRANTED

    /**
     * Nulls are written as JSONObject.NULL so that nullableString and nullableInt read them back
     * as null, not as the text "null".
     */
    private fun encodeRecords(records: List<AccessoryRecord>): JSONArray {
        val array = JSONArray()
        records.forEach { record ->
            array.put(JSONObject().apply {
                put("address", record.peripheralAddress)
                putNullable("deviceId", record.deviceId)
                putNullable("advertisedName", record.advertisedName)
                putNullable("customName", record.customName)
                putNullable("userNumber", record.userNumber)
                putNullable("note", record.note)
                put("shareSessionLabels", record.shareSessionLabels)
                putNullable("manufacturer", record.manufacturer)
                putNullable("displayName", record.displayName)
                putNullable("serialNumber", record.serialNumber)
                put("model", record.model)
                put("firmware", record.firmwareVersion)
                put("spec", record.specVersion)
                put("wire", JSONArray(record.wireVersions))
                put("profiles", JSONArray(record.profiles))
                put("capabilities", JSONObject().apply {
                    putNullable("buttons", record.capabilities.buttonCount)
                    putNullable("approvalButtons", record.capabilities.approvalButtonCount)
                    putNullable("customButtons", record.capabilities.customButtonCount)
                    putNullable("rotaries", record.capabilities.rotaryCount)
                    putNullable("rotaryPress", record.capabilities.rotaryPressCount)
                    put("statusSlots", record.capabilities.statusSlots)
                    put("battery", record.capabilities.batteryService)
                    putNullable("displayType", record.capabilities.displayType)
                    putNullable("displayWidth", record.capabilities.displayWidth)
                    putNullable("displayHeight", record.capabilities.displayHeight)
                    put("haptics", JSONArray(record.capabilities.haptics))
                })
                putNullable("vendorNamespace", record.vendorNamespace)
                val facts = JSONArray()
                record.vendorFacts.forEach { fact ->
                    facts.put(JSONObject().put("key", fact.key).put("label", fact.label).put("value", fact.value))
                }
                put("vendorFacts", facts)
                put("lastSeen", record.lastSeenAtMillis)
                putNullable("accountMetadataKey", record.accountMetadataKey)
            })
        }
        return array
    }

    /**
     * A missing required key, such as address, model, firmware, spec, the arrays or capabilities,
     * throws, and loadRecords catches it. Missing optional flags and numbers fall back to false or
     * 0.
     */
    private fun decodeRecord(json: JSONObject): AccessoryRecord {
        val capabilities = json.getJSONObject("capabilities")
        return AccessoryRecord(
            peripheralAddress = json.getString("address"),
            deviceId = json.nullableString("deviceId"),
            advertisedName = json.nullableString("advertisedName"),
            customName = json.nullableString("customName"),
            userNumber = json.nullableString("userNumber"),
            note = json.nullableString("note"),
            shareSessionLabels = json.optBoolean("shareSessionLabels"),
            manufacturer = json.nullableString("manufacturer"),
            displayName = json.nullableString("displayName"),
            serialNumber = json.nullableString("serialNumber"),
            model = json.getString("model"),
            firmwareVersion = json.getString("firmware"),
            specVersion = json.getString("spec"),
            wireVersions = json.getJSONArray("wire").strings().mapNotNull(String::toIntOrNull),
            profiles = json.getJSONArray("profiles").strings(),
            capabilities = AccessoryCapabilities(
                buttonCount = capabilities.nullableInt("buttons"),
                approvalButtonCount = capabilities.nullableInt("approvalButtons"),
                customButtonCount = capabilities.nullableInt("customButtons"),
                rotaryCount = capabilities.nullableInt("rotaries"),
                rotaryPressCount = capabilities.nullableInt("rotaryPress"),
                statusSlots = capabilities.optInt("statusSlots"),
                batteryService = capabilities.optBoolean("battery"),
                displayType = capabilities.nullableString("displayType"),
                displayWidth = capabilities.nullableInt("displayWidth"),
                displayHeight = capabilities.nullableInt("displayHeight"),
                haptics = capabilities.getJSONArray("haptics").strings()
            ),
            vendorNamespace = json.nullableString("vendorNamespace"),
            vendorFacts = json.getJSONArray("vendorFacts").let { facts ->
                (0 until facts.length()).map {
                    val item = facts.getJSONObject(it)
                    AccessoryVendorFact(
                        key = item.getString("key"),
                        label = item.getString("label"),
                        value = item.getString("value")
                    )
                }
            },
            batteryLevel = null,
            rssi = null,
            connectionState = AccessoryConnectionState.REMEMBERED,
            lastSeenAtMillis = json.optLong("lastSeen"),
            accountMetadataKey = json.nullableString("accountMetadataKey")
        )
    }

    /**
     * Writes the key even when the value is null, so every record has the same set of keys.
     */
    private fun JSONObject.putNullable(name: String, value: Any?) {
        put(name, value ?: JSONObject.NULL)
    }

    private fun JSONObject.nullableString(name: String) =
        if (has(name) && !isNull(name)) getString(name) else null

    private fun JSONObject.nullableInt(name: String) =
        if (has(name) && !isNull(name)) getInt(name) else null

    /**
     * getString turns non-string entries into text, which is how the stored integer wire versions
     * are read back and parsed with toIntOrNull.
     */
    private fun JSONArray.strings() = (0 until length()).map { getString(it) }

    /**
     * The storage keys carry a version suffix. The last three UUIDs are the standard Bluetooth
     * Battery Service, Battery Level and Client Characteristic Configuration identifiers.
     */
    companion object {
        private const val RECORDS_KEY = "authorized-accessories-v1"
        private const val SELECTED_KEY = "selected-accessory-v1"
        private const val FOREGROUND_OWNER = "quanemex-accessory"

        val SERVICE_UUID: UUID = UUID.fromString("6eadc0de-0001-4a21-9c5e-1b7f3d9e42a0")
        private val DOWNLINK_UUID: UUID = UUID.fromString("6eadc0de-0002-4a21-9c5e-1b7f3d9e42a0")
        private val UPLINK_UUID: UUID = UUID.fromString("6eadc0de-0003-4a21-9c5e-1b7f3d9e42a0")
        private val DEVICE_INFO_UUID: UUID = UUID.fromString("6eadc0de-0004-4a21-9c5e-1b7f3d9e42a0")
        private val AUDIO_UPLINK_UUID: UUID = UUID.fromString("6eadc0de-0005-4a21-9c5e-1b7f3d9e42a0")
        private val BATTERY_SERVICE_UUID: UUID = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb")
        private val BATTERY_LEVEL_UUID: UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb")
        private val CCC_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
