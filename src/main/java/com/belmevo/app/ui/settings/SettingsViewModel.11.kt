package com.belmevo.app.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.ble.BleManager
import com.belmevo.app.data.crypto.E2EAccountCoordinator
import com.belmevo.app.data.local.AccountIsolationPurge
import com.belmevo.app.data.local.PreferencesManager
import com.belmevo.app.data.model.DeviceInfo
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.data.remote.SupabaseAuth
import com.belmevo.app.ui.cc.AgentDisplayMode
import com.belmevo.app.ui.chat.ChatTextScale
import com.belmevo.app.util.L10n
import com.belmevo.app.websocket.UnifiedWSManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class SettingsViewModel : ViewModel() {
    val auth: SupabaseAuth
    val api: QuanemexCloudAPI
    private val prefs: PreferencesManager
    private val wsManager: UnifiedWSManager
    private val bleManager: BleManager
    private val agentDisplayMode: AgentDisplayMode
    /** Post-login E2E crypto state coordinator. */
    val e2eCoordinator: E2EAccountCoordinator
    private val accountIsolation: AccountIsolationPurge
    /** Whether the E2E bridge upgrade is ready. Refreshed on switchAccount. */
    val _e2eBridgeUpgradeReady: MutableStateFlow<Boolean>
    /** Generic operation status message. */
    val _statusMessage: MutableStateFlow<String?>
    private val _devices: MutableStateFlow<List<DeviceInfo>>
    /**
     * Sign-out is in progress. Guards against a second tap re-entering sign-out while the
     * first one is still running.
     */
    private val _signingOut: MutableStateFlow<Boolean>
    val signingOut: StateFlow<Boolean>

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
    private fun signOutWithNotice(notice: String?) {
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

    private companion object
}
