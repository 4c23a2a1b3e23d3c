/*
 * Wraps the view model's continueTurn as a no-argument callback object.
 */
package com.belmevo.app.ui.cursor

internal class ContinueTurn(
    private val viewModel: CursorConnectionViewModel
) : () -> Unit {
    override operator fun invoke() {
        viewModel.continueTurn()
    }
}
