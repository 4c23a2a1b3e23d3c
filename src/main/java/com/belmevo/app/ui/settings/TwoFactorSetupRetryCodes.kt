/*
 * Exposes the setup view model's retryCodes call as a no-argument function value.
 */
package com.belmevo.app.ui.settings

internal class TwoFactorSetupRetryCodes(
    private val viewModel: TwoFactorSetupViewModel
) : () -> Unit {
    override fun invoke() = viewModel.retryCodes()
}
