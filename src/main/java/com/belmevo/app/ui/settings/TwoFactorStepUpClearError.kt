/*
 * Wraps the step-up view model's clearError call as a no-argument function value.
 */
package com.belmevo.app.ui.settings

internal class TwoFactorStepUpClearError(
    private val viewModel: TwoFactorStepUpViewModel
) : () -> Unit {
    override fun invoke() = viewModel.clearError()
}
