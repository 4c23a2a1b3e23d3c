/*
 * Wraps SettingsViewModel.cancelFirmwareUpdate as a no-argument function value for use as a
 * callback.
 */
package com.belmevo.app.ui.settings

internal class CancelFirmwareUpdateAction(
    private val viewModel: SettingsViewModel
) : () -> Unit {
    override fun invoke() { viewModel.cancelFirmwareUpdate() }
}
