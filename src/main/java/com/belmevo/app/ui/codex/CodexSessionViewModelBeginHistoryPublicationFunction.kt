/*
 * Exposes the view model's beginHistoryPublication as a () -> Long function and returns its Long
 * result unchanged.
 */
package com.belmevo.app.ui.codex

internal class CodexSessionViewModelBeginHistoryPublicationFunction(
    private val viewModel: CodexSessionViewModel,
) : () -> Long {
    override fun invoke(): Long {
        return viewModel.beginHistoryPublication()
    }
}
