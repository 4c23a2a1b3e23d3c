/*
 * Starts a fresh dsh state when the route becomes "dsh" and clears it when the route leaves;
 * repeats in the same direction do nothing.
 */
package com.belmevo.app.ui.dsh

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class RouteCollector(
    private val store: DshStore,
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        if (value == "dsh" && !store.state.value.active) {
            store.mutable.value = DshState(active = true)
            // A saved selection counts only for the current account; no selection, no computer or
            // a null selectDevice result shows the error.
            val selection = store.devices.state.value.takeIf { it.account == store.account }
            val computerId = selection?.computerId
            if (selection == null || computerId == null || store.selectDevice(computerId) == null) {
                store.mutable.update { it.copy(error = copy("请先选择工作电脑", "Choose a work computer first")) }
            }
        } else if (value != "dsh" && store.state.value.active) {
            store.clear()
        }
    }
}
