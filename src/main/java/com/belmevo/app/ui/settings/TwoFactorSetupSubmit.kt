/*
 * Passes the entered code string from a String callback to the setup view model's submit.
 */
package com.belmevo.app.ui.settings

internal class TwoFactorSetupSubmit(
    private val viewModel: TwoFactorSetupViewModel
) : (String) -> Unit {
    override fun invoke(code: String) = viewModel.submit(code)
}
