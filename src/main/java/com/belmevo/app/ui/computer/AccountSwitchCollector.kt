/*
 * Resets the view model's session, navigation and sync state whenever a different account id
 * arrives, then resynchronizes if the current work-device selection belongs to that account.
 */
package com.belmevo.app.ui.computer

import kotlinx.coroutines.flow.FlowCollector

internal class AccountSwitchCollector(
    private val viewModel: ComputerViewModel,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Duplicate ids are skipped, so the reset runs once per change.
        if (value == viewModel.observedAccount) return
        viewModel.observedAccount = value
        viewModel.prepareComputerSwitch("")
        viewModel.hasSyncedPaper.value = false
        viewModel.prefs.setComputerLastSession(null)
        viewModel.navigationAccount = null
        viewModel.remoteSessionId = null
        viewModel.navigationSnapshots.clear()
        val selection = viewModel.api.workDevices.state.value
        if (selection.account.userId == value)
            viewModel.synchronizeComputer(selection.computerId.orEmpty())
    }
}
