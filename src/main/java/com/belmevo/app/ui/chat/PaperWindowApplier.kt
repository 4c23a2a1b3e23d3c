/*
 * Turns the view model's paper window request handler into a function value that takes a
 * PaperWindowRequest.
 */
package com.belmevo.app.ui.chat

internal class PaperWindowApplier(
    private val viewModel: ChatViewModel
) : (PaperWindowRequest) -> Unit {
    override fun invoke(request: PaperWindowRequest) {
        viewModel.applyPaperWindowRequest(request)
    }
}
