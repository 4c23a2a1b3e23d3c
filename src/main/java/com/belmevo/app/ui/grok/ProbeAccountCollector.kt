/*
 * Ignores the emitted value and has the view model adopt the probe account on every emission.
 */
package com.belmevo.app.ui.grok

import kotlinx.coroutines.flow.FlowCollector

internal class ProbeAccountCollector(
    private val viewModel: GrokChatViewModel,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        viewModel.adoptProbeAccount()
    }
}
