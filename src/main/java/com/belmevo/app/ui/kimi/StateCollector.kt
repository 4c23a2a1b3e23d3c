package com.belmevo.app.ui.kimi

import com.belmevo.app.ui.cc.AgentDisplayMode
import kotlinx.coroutines.flow.FlowCollector

internal class StateCollector(
    private val store: KimiStore
) : FlowCollector<KimiState> {
    /**
     * Store fields are read on every emission, so the voice target always reflects the current
     * display, wire and target id.
     */
    override suspend fun emit(state: KimiState) {
        val display: AgentDisplayMode = store.display
        val wire = store.engine.wire
        val voiceTargetId = store.voiceTargetId
        // Only a live session that can act is exposed as the voice target
        display.setCurrentSession(
            wire,
            if (!state.active || !state.canAct || state.sessionId.isBlank()) null else voiceTargetId
        )
    }
}
