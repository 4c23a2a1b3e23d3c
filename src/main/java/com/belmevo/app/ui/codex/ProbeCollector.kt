package com.belmevo.app.ui.codex

import kotlinx.coroutines.flow.FlowCollector

/** Runs a probe with retry on each signal. */
internal class ProbeCollector<T>(
    private val viewModel: CodexConnectionViewModel,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // Suspends until the probe finishes, so the next signal waits for it.
        viewModel.probeWithRetry()
    }
}
