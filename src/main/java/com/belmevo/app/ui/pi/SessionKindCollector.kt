/*
 * Activates the store when the session kind becomes "pi" while inactive, flagging restore and
 * reselecting the device store's computer if set; leaving "pi" while active clears it.
 */
package com.belmevo.app.ui.pi

import kotlinx.coroutines.flow.update

internal class SessionKindCollector(private val store: PiStore) : kotlinx.coroutines.flow.FlowCollector<String> {
    override suspend fun emit(kind: String) {
        if (kind == "pi" && !store.state.value.active) {
            store.restoreLastSession = true
            store.mutable.update { it.copy(active = true) }
            store.devices.state.value.computerId?.let(store::selectDevice)
        } else if (kind != "pi" && store.state.value.active) {
            store.clear()
        }
    }
}
