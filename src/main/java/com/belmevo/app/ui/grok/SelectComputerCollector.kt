/*
 * Takes each pair from the selection flow, discards the first element and passes the computer id,
 * which may be null, to selectComputer.
 */
package com.belmevo.app.ui.grok

import kotlinx.coroutines.flow.FlowCollector

internal class SelectComputerCollector(
    private val viewModel: GrokChatViewModel,
) : FlowCollector<Pair<String?, String?>> {
    override suspend fun emit(
        value: Pair<String?, String?>,
    ) {
        val (_, computerId) = value
        viewModel.selectComputer(computerId)
    }
}
