/*
 * Tracks whether each emitted name equals "grokbuild". When it switches from on to off,
 * observation stops and history recovery pauses; when it switches from off to on, watching,
 * history recovery and a refresh restart.
 */
package com.belmevo.app.ui.grok

import kotlinx.coroutines.flow.FlowCollector

internal class ActiveStateCollector(
    private val viewModel: GrokChatViewModel,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        val active = value == "grokbuild"
        if (viewModel.active.value && !active) {
            viewModel.pauseHistoryRecovery()
            viewModel.stopObserving()
        }
        // This is read before the flag is overwritten on the next line, so repeated values trigger
        // nothing.
        val becameActive = !viewModel.active.value &&
            active
        viewModel.active.value = active
        if (becameActive) {
            viewModel.startWatching()
            viewModel.resumeHistoryRecovery()
            viewModel.refresh()
        }
    }
}
