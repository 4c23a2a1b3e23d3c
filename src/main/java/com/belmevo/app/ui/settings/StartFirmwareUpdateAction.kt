/*
 * Wraps SettingsViewModel.startFirmwareUpdate as a no-argument function value for use as a
 * callback.
 */
package com.belmevo.app.ui.settings

internal class StartFirmwareUpdateAction(
    private val viewModel: SettingsViewModel
) : () -> Unit {
    override fun invoke() { viewModel.startFirmwareUpdate() }
}
