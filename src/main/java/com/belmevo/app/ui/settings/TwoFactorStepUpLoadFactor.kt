/*
 * Wraps the step-up view model's loadFactor call as a no-argument function value.
 */
package com.belmevo.app.ui.settings

internal class TwoFactorStepUpLoadFactor(
    private val viewModel: TwoFactorStepUpViewModel
) : () -> Unit {
    override fun invoke() = viewModel.loadFactor()
}
