/*
 * Adapts the setup view model's begin call to a plain no-argument function.
 */
package com.belmevo.app.ui.settings

internal class TwoFactorSetupBegin(
    private val viewModel: TwoFactorSetupViewModel
) : () -> Unit {
    override fun invoke() = viewModel.begin()
}
