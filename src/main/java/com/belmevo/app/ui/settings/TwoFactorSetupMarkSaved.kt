/*
 * Forwards the flag from a Boolean callback to the setup view model's markSaved.
 */
package com.belmevo.app.ui.settings

internal class TwoFactorSetupMarkSaved(
    private val viewModel: TwoFactorSetupViewModel
) : (Boolean) -> Unit {
    override fun invoke(saved: Boolean) = viewModel.markSaved(saved)
}
