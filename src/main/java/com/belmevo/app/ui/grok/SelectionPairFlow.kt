/*
 * Wraps a selection flow as a cold flow of user id and computer id pairs. Each collect starts a
 * new upstream collection through SelectionPairCollector.
 */
package com.belmevo.app.ui.grok

import com.belmevo.app.data.local.AgentWorkDeviceStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SelectionPairFlow(
    private val upstream: Flow<AgentWorkDeviceStore.Selection>,
) : Flow<Pair<String?, String?>> {
    override suspend fun collect(
        collector: FlowCollector<Pair<String?, String?>>,
    ) {
        upstream.collect(
            SelectionPairCollector(collector),
        )
    }
}
