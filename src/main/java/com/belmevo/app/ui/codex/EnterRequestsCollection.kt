/*
 * Collects the bus's enter requests for as long as run suspends.
 */
package com.belmevo.app.ui.codex

internal class EnterRequestsCollection(
    private val entryBus: CodexEntryBus,
    private val viewModel: CodexConnectionViewModel
) {
    suspend fun run() {
        entryBus.enterRequests.collect(EnterRequestCollector(viewModel))
    }
}
