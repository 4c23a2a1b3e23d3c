/*
 * Wraps the view model's requestReview as a no-argument callback.
 */
package com.belmevo.app.ui.cursor

internal class RequestReview(
    private val viewModel: CursorConnectionViewModel
) : () -> Unit {
    override operator fun invoke() {
        viewModel.requestReview()
    }
}
