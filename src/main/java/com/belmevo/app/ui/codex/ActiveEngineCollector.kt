package com.belmevo.app.ui.codex

import kotlinx.coroutines.flow.FlowCollector

/** Begins or ends list sync only when this engine becomes or stops being active. */
internal class ActiveEngineCollector<T>(
    private val viewModel: CodexConnectionViewModel,
) : FlowCollector<String?> {
    override suspend fun emit(engine: String?) {
        val active = engine == viewModel.engine
        // Repeats of the same state are ignored, so begin and end calls stay paired.
        if (viewModel._active.value == active) return
        viewModel._active.value = active
        if (active) {
            viewModel.listSync.begin()
            // Becoming active always forces a refresh.
            viewModel.refreshSessions(true)
        } else {
            viewModel.listSync.end()
        }
    }
}
