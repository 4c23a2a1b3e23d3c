package com.belmevo.app.ui.codex

import kotlinx.coroutines.flow.FlowCollector

/** Re-applies the current bridge-online flag on each emission. */
internal class BridgeFlagCollector<T>(
    private val viewModel: CodexConnectionViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // The emitted value is ignored; the flag is read again from _bridgeOnline.
        viewModel.applyBridgeFlag(viewModel._bridgeOnline.value)
    }
}
