/*
 * Starts or clears the store as the selected wire changes. When the value equals the engine's
 * wire, is not held and the store is inactive, it starts a fresh active state and reselects the
 * stored computer. When the value differs while the store is active, it clears the store.
 */
package com.belmevo.app.ui.kimi

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class WireCollector(
    private val store: KimiStore
) : FlowCollector<String> {
    override suspend fun emit(s: String) {
        if (
            !AntigravityReleasePolicy.isHeld(store.engine.wire)
            && s == store.engine.wire
            && !store.state.value.active
        ) {
            store.mutable.value = KimiState(engine = store.engine, active = true)
            val selected = store.devices.state.value.computerId?.let(store::selectDevice)
            // Null when no computer id is stored or when selectDevice yields null.
            if (selected == null) {
                store.mutable.update { value ->
                    value.copy(
                        error = copy("请先选择工作电脑", "Choose a work computer first"),
                    )
                }
            }
        } else if (s != store.engine.wire && store.state.value.active) {
            store.clear()
        }
    }
}
