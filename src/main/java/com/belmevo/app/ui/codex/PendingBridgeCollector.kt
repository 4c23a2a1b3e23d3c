/*
 * For each non-null pending bridge value, probes and then consumes the pending bridge state on
 * listSync; null is ignored.
 */
package com.belmevo.app.ui.codex

import kotlinx.coroutines.flow.FlowCollector

internal class PendingBridgeCollector(
    private val viewModel: CodexConnectionViewModel
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        if (value == null) return
        viewModel.probe()
        viewModel.listSync.consumeBridgePending()
    }
}
