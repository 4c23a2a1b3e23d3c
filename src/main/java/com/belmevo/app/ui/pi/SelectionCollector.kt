/*
 * Applies a device selection from outside only while the state is active, only for the store's own
 * account, and only when its non-null id differs from the current device.
 */
package com.belmevo.app.ui.pi

import com.belmevo.app.data.local.AgentWorkDeviceStore

internal class SelectionCollector(private val store: PiStore) : kotlinx.coroutines.flow.FlowCollector<AgentWorkDeviceStore.Selection> {
    override suspend fun emit(selection: AgentWorkDeviceStore.Selection) {
        if (!store.state.value.active || selection.account != store.account || selection.computerId == null || selection.computerId == store.state.value.deviceId) return
        store.selectDevice(selection.computerId)
    }
}
