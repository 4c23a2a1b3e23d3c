/*
 * Forwards every relay event from the flow straight to the view model's applyRelayEvent.
 */
package com.belmevo.app.ui.computer

import kotlinx.coroutines.flow.FlowCollector

internal class RelayEventCollector(
    private val viewModel: ComputerViewModel,
) : FlowCollector<ComputerRelayEvent> {
    override suspend fun emit(value: ComputerRelayEvent) {
        viewModel.applyRelayEvent(value)
    }
}
