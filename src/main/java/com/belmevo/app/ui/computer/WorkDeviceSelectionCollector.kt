/*
 * Resynchronizes the computer when the current user's work-device selection arrives, and records
 * the last seen computer id on the view model.
 */
package com.belmevo.app.ui.computer

import com.belmevo.app.data.local.AgentWorkDeviceStore
import kotlinx.coroutines.flow.FlowCollector

internal class WorkDeviceSelectionCollector(
    private val viewModel: ComputerViewModel,
) : FlowCollector<AgentWorkDeviceStore.Selection> {
    override suspend fun emit(value: AgentWorkDeviceStore.Selection) {
        if (value.account.userId != viewModel.auth.currentUserId) return
        val computerId = value.computerId.orEmpty()
        val changed = viewModel.observedWorkComputer != value.computerId
        viewModel.observedWorkComputer = value.computerId
        // An open remote session blocks resync unless the computer id changed.
        if (viewModel.remoteSessionId != null && !changed) return
        viewModel.synchronizeComputer(computerId)
    }
}
