/*
 * Follows selection changes while dsh is active, switching only to a computer of the current
 * account that differs from the current device.
 */
package com.belmevo.app.ui.dsh

import com.belmevo.app.data.local.AgentWorkDeviceStore
import kotlinx.coroutines.flow.FlowCollector

internal class SelectionCollector(
    private val store: DshStore,
) : FlowCollector<AgentWorkDeviceStore.Selection> {
    override suspend fun emit(value: AgentWorkDeviceStore.Selection) {
        if (!store.state.value.active || value.account != store.account) return
        val id = value.computerId ?: return
        if (id == store.state.value.deviceId) return
        store.selectDevice(id)
    }
}
