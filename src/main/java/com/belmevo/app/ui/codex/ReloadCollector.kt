package com.belmevo.app.ui.codex

import kotlinx.coroutines.flow.FlowCollector

/** Reloads sessions live whenever a positive value arrives. */
internal class ReloadCollector<T>(
    private val viewModel: CodexConnectionViewModel,
) : FlowCollector<Int> {
    override suspend fun emit(v: Int) {
        // Zero and negative values are ignored and trigger no reload.
        if (v > 0) viewModel.reloadSessionsLive()
    }
}
