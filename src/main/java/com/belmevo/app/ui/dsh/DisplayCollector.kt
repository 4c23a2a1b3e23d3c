/*
 * Points the display's "dsh" session at the voice target only while the state is both active and
 * able to act, otherwise at null.
 */
package com.belmevo.app.ui.dsh

import com.belmevo.app.ui.cc.AgentDisplayMode
import kotlinx.coroutines.flow.FlowCollector

internal class DisplayCollector(
    private val store: DshStore,
) : FlowCollector<DshState> {
    override suspend fun emit(value: DshState) {
        store.display.setCurrentSession(
            "dsh",
            store.voiceTargetId.takeIf { value.active && value.canAct },
        )
    }
}
