/*
 * Each non-null bridgePending value triggers a probe and then marks the pending bridge consumed;
 * null values do nothing.
 */
package com.belmevo.app.ui.cc

import kotlinx.coroutines.flow.FlowCollector

/**
 * ViewModel 收集 bridgePending 的 FlowCollector。
 */
internal class BridgePendingCollector(
    private val viewModel: CcConnectionViewModel,
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        if (value != null) {
            viewModel.probe()
            viewModel.listSync.consumeBridgePending()
        }
    }
}
