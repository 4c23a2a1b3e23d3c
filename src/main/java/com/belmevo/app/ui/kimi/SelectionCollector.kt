/*
 * Moves an active store to a newly selected computer, but only when the selection belongs to the
 * store's own account and names a computer other than the current device.
 */
package com.belmevo.app.ui.kimi

import com.belmevo.app.data.local.AgentWorkDeviceStore
import kotlinx.coroutines.flow.FlowCollector

internal class SelectionCollector(
    private val store: KimiStore
) : FlowCollector<AgentWorkDeviceStore.Selection> {
    override suspend fun emit(selection: AgentWorkDeviceStore.Selection) {
        if (store.state.value.active &&
            selection.account == store.account &&
            selection.computerId != null &&
            selection.computerId != store.state.value.deviceId
        ) {
            store.selectDevice(selection.computerId)
        }
    }
}
