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
import com.belmevo.app.ble.DiscoveredDevice
import com.belmevo.app.ble.FirmwareUpdateManager
import com.belmevo.app.ble.FirmwareUpdateUiState
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.data.remote.SupabaseAuth
import com.belmevo.app.ui.codex.CodexDesktopPresenceStore
import com.belmevo.app.websocket.UnifiedWSManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Every lateinit field here must be assigned before first use; reading one earlier throws
 * UninitializedPropertyAccessException.
 */
class SettingsViewModel : ViewModel() {

    internal lateinit var auth: SupabaseAuth
    internal lateinit var api: QuanemexCloudAPI
    private lateinit var wsManager: UnifiedWSManager
    private lateinit var bleManager: BleManager
    private lateinit var firmwareManager: FirmwareUpdateManager
    private lateinit var accessoryManager: QuanemexAccessoryManager
    private lateinit var codexDesktopPresence: CodexDesktopPresenceStore

    internal lateinit var _codexProbeReachedServer: MutableStateFlow<Boolean>
    private lateinit var _codexLastCloudOnline: MutableStateFlow<Boolean>

    // BLE connection state
    lateinit var bleState: StateFlow<BleConnectionState>; private set
    lateinit var bleBattery: StateFlow<Int>; private set
    lateinit var bleRssi: StateFlow<Int>; private set
    lateinit var bleDeviceName: StateFlow<String>; private set
    lateinit var bleFirmware: StateFlow<String>; private set

    // Firmware update state
    lateinit var firmwareUpdate: StateFlow<FirmwareUpdateUiState>; private set

    // Scanned devices list
    lateinit var discoveredDevices: StateFlow<List<DiscoveredDevice>>; private set
    lateinit var isDiscovering: StateFlow<Boolean>; private set
    lateinit var bleBindingStatus: StateFlow<BleBindingStatus>; private set
    lateinit var accessories: StateFlow<List<AccessoryRecord>>; private set
    lateinit var discoveredAccessories: StateFlow<List<DiscoveredAccessory>>; private set
    lateinit var selectedAccessoryAddress: StateFlow<String>; private set
    lateinit var isAccessoryDiscovering: StateFlow<Boolean>; private set
    lateinit var accessoryEnrollmentError: StateFlow<String?>; private set
    lateinit var accessoryStatuses: StateFlow<List<AccessoryStatusSnapshot>>; private set
    lateinit var accessoryMetadataCollision: StateFlow<AccessoryMetadataCollision?>; private set

    lateinit var heldHardwareId: StateFlow<String?>; private set
    lateinit var takenOverNotice: StateFlow<Boolean>; private set
    lateinit var foreignHardwareEncountered: StateFlow<Boolean>; private set
    lateinit var takeoverInProgress: StateFlow<String?>; private set
    lateinit var takeoverFailed: SharedFlow<String>; private set

    // Codex bridge probe state.
    // - bridgeProbeGeneration: tag checked by running probe retries; once it changes, they stop.
    // - codexProbeRequest: latest-request-wins barrier. Each probe takes a new token, and a
    //   response is applied only while its token is still current; stale retries are discarded.
    // - codexProbeExpiry: job armed after a probe reaches the server, cancelled by the next
    //   probe result.
    internal var bridgeProbeGeneration = 0L
    private var codexProbeExpiry: Job? = null
    private var codexProbeRequest = 0L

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
                            probeBridgeExpiry(account, generation)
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

    private companion object
}
