package com.belmevo.app.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.model.ControlDevicePreference
import com.belmevo.app.data.model.LoginDevice
import com.belmevo.app.data.model.LoginDevicesResponse
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.data.subscription.SubscriptionAccount
import com.belmevo.app.util.L10n
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class SettingsViewModel : ViewModel() {
    private val api = QuanemexCloudAPI.shared

    private val _loginDevices = MutableStateFlow<List<LoginDevice>>(emptyList())
    private var loginDevicesOwner: SubscriptionAccount? = null
    private val _loginDevicesLoading = MutableStateFlow(false)
    private val _loginDevicesError = MutableStateFlow<String?>(null)
    private val _loginDevicesHasSuccessfulLoad = MutableStateFlow(false)
    private val _controlDevicePreference = MutableStateFlow<ControlDevicePreference?>(null)
    private val _controlSwitchInProgress = MutableStateFlow<String?>(null)
    private val _computerLinkEntries = MutableStateFlow<List<PhoneComputerLinkEntry>>(emptyList())
    private val _killSwitch = MutableStateFlow(KillSwitchUi())

    private val _revokeInProgress = MutableStateFlow(setOf<String>())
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
                if (!api.workDevices.current(ticket, applyOwner = false)) return@launch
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
                if (!api.workDevices.current(ticket, applyOwner = false)) return@launch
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

    fun getRevokeInProgress(): StateFlow<Set<String>> = _revokeInProgress

    fun loadLoginDevices() {
        val ticket = api.workDevices.ticket()
        viewModelScope.launch {
            // Captured before the loading and error flags change below, so the load policy derives
            // the new state from what was shown before this load.
            val oldSnapshot = LoginDevicesLoadPolicy.Snapshot(
                deviceIDs = _loginDevices.value.map { it.deviceId },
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
                if (!api.workDevices.current(ticket, applyOwner = false)) return@launch
                loginDevicesOwner = ticket.account
                // Devices with a revocation time are never listed.
                val devices = response.devices.filter { it.revokedAt == null }
                _loginDevices.value = devices
                _controlDevicePreference.value = response.preference
                val successSnapshot = LoginDevicesLoadPolicy.appliedSuccess(
                    base = oldSnapshot,
                    newDeviceIDs = devices.map { it.deviceId },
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
                if (!api.workDevices.current(ticket, applyOwner = false)) return@launch
                val failureSnapshot = LoginDevicesLoadPolicy.appliedFailure(
                    base = oldSnapshot,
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
}
