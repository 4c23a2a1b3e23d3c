/*
 * Turns end-to-end protection on or off from settings. Enabling first publishes this device's keys
 * and stops there if that fails, so the policy is never changed without keys. The policy is then
 * updated, and its outcome sets the status text and the bridge-upgrade flags.
 */
package com.belmevo.app.ui.settings

import com.belmevo.app.util.L10n
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun SettingsViewModel.applyE2eEnabled(enabled: Boolean) {
    if (enabled) {
        e2eBridgeRegistrationJob?.cancel()
        _statusMessage.value = null
        _e2eBridgeUpgradeChecking.value = true
        val registered = publishE2eDeviceKeys()
        _e2eBridgeUpgradeChecking.value = false
        _e2eBridgeUpgradeReady.value = registered
        if (!registered) {
            _statusMessage.value = L10n.e2eRegistrationFailed
            return
        }
    }
    val result = runCatching { e2eCoordinator.updatePolicy(enabled) }
        .onFailure { if (it is CancellationException) throw it }
    result.getOrNull()?.let { policy ->
        if (!policy.enabled && policy.confirmed == false) {
            _statusMessage.value = "Waiting for the connected Mac to confirm before turning protection off."
        } else if (!enabled) {
            e2eBridgeRegistrationJob?.cancel()
            _e2eBridgeUpgradeChecking.value = false
            _e2eBridgeUpgradeReady.value = false
        }
    }
    if (result.isFailure) {
        _statusMessage.value = L10n.e2eRegistrationFailed
    }
}
