/*
 * Wraps the setup view model's finish call as a no-argument function value.
 */
package com.belmevo.app.ui.settings

internal class TwoFactorSetupFinish(
    private val viewModel: TwoFactorSetupViewModel
) : () -> Unit {
    override fun invoke() = viewModel.finish()
}
