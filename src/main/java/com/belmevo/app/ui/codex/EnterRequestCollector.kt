/*
 * Calls the view model's enter each time an enter request is emitted.
 */
package com.belmevo.app.ui.codex

import kotlinx.coroutines.flow.FlowCollector

internal class EnterRequestCollector(
    private val viewModel: CodexConnectionViewModel
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) = viewModel.enter()
}
