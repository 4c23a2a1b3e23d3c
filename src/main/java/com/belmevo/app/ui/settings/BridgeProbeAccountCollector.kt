package com.belmevo.app.ui.settings

import kotlinx.coroutines.flow.FlowCollector

/**
 * Bridge probe marks are account-local: clear them when the emitted account differs from the
 * account the probe ran for.
 */
internal class BridgeProbeAccountCollector(
    private val viewModel: SettingsViewModel,
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        // A null emission also clears the marks, unless the probe itself ran with a null account.
        if (value != viewModel.bridgeProbeAccount) {
            viewModel.clearBridgeProbeEvidence()
        }
    }
}
