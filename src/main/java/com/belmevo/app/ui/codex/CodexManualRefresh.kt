/*
 * Callable wrapper that forwards each invocation to the view model's manualRefresh.
 */
package com.belmevo.app.ui.codex

internal class CodexManualRefresh(private val viewModel: CodexSessionViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.manualRefresh()
    }
}
