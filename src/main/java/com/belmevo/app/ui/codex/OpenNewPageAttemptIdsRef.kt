/*
 * Exposes the view model's open-new-page attempt ids as a function value.
 */
package com.belmevo.app.ui.codex

internal class OpenNewPageAttemptIdsRef(
    private val viewModel: CodexConnectionViewModel
) : () -> Set<String> {
    override fun invoke(): Set<String> = viewModel.openNewPageAttemptIds()
}
