package com.belmevo.app.ui.cursor

/**
 * No-argument callback wrapper around openContinuation, holding only the view model.
 */
internal class OpenContinuation(
    private val viewModel: CursorConnectionViewModel
) : () -> Unit {
    override operator fun invoke() {
        viewModel.openContinuation()
    }
}
