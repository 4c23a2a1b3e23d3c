package com.belmevo.app.ui.settings

import androidx.compose.runtime.DisposableEffectResult

/** Stops device and accessory discovery when the effect leaves composition. */
internal class DeviceDiscoveryDisposable(
    private val viewModel: SettingsViewModel
) : DisposableEffectResult {
    /**
     * Both kinds of discovery are stopped, device discovery first.
     */
    override fun dispose() { viewModel.stopDeviceDiscovery(); viewModel.stopAccessoryDiscovery() }
}
