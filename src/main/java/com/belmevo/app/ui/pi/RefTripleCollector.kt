/*
 * Pairs each state's device id and ref with the store's user id, read at emit time, and forwards
 * the triple downstream.
 */
package com.belmevo.app.ui.pi

internal class RefTripleCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<Triple<String, PiSessionRef?, String?>>,
    private val store: PiStore
) : kotlinx.coroutines.flow.FlowCollector<PiState> {
    override suspend fun emit(state: PiState) {
        collector.emit(Triple(state.deviceId, state.ref, store.account.userId))
    }
}
