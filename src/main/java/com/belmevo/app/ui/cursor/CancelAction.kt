/*
 * Wraps the view model's cancel call as a no-argument callback.
 */
package com.belmevo.app.ui.cursor

internal class CancelAction(
    private val viewModel: CursorConnectionViewModel
) : () -> Unit {
    override operator fun invoke() {
        viewModel.cancel()
    }
}
