/*
 * Gives the "pi" display session the voice target id only while the state is active, can act and
 * holds a ref; otherwise passes null.
 */
package com.belmevo.app.ui.pi

internal class DisplaySessionCollector(private val store: PiStore) : kotlinx.coroutines.flow.FlowCollector<PiState> {
    override suspend fun emit(state: PiState) {
        store.display.setCurrentSession(
            "pi",
            store.voiceTargetId.takeIf { state.active && state.canAct && state.ref != null }
        )
    }
}
