package com.belmevo.app.ui.home

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each emitted map of counts to whether any of its values is positive.
 */
private class HomeViewModelSpecialFlow(
    private val flow: Flow<Map<*, *>>,
) : Flow<Boolean> {
    /**
     * Each collection collects the upstream flow again; nothing is shared between collectors.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(
            HomeViewModelSpecialCollector(collector)
        )
    }
}
