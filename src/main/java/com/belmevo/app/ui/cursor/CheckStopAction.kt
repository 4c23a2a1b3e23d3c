/*
 * Exposes the view model's checkStop as a plain no-argument callback.
 */
package com.belmevo.app.ui.cursor

internal class CheckStopAction(
    private val viewModel: CursorConnectionViewModel
) : () -> Unit {
    override operator fun invoke() {
        viewModel.checkStop()
    }
}
