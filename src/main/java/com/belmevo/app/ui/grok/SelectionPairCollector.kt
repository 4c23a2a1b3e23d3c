/*
 * Maps each device-store selection to a pair of its account's user id and computer id. It forwards
 * that pair downstream and suspends until downstream finishes handling it.
 */
package com.belmevo.app.ui.grok

import com.belmevo.app.data.local.AgentWorkDeviceStore
import kotlinx.coroutines.flow.FlowCollector

internal class SelectionPairCollector(
    private val downstream: FlowCollector<Pair<String?, String?>>,
) : FlowCollector<AgentWorkDeviceStore.Selection> {
    override suspend fun emit(
        value: AgentWorkDeviceStore.Selection,
    ) {
        downstream.emit(
            value.account.userId to value.computerId,
        )
    }
}
