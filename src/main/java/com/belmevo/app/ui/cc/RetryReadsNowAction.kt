/*
 * Wraps the view model's immediate read retry as a no-argument function value.
 */
package com.belmevo.app.ui.cc

internal class RetryReadsNowAction(
    private val viewModel: CCSessionViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.retryReadsNow()
    }
}
