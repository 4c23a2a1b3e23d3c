/*
 * Exposes a Boolean flow as a plain Flow, collecting it through a BooleanMapCollector that passes
 * each value on unchanged.
 */
package com.belmevo.app

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class BooleanMapFlow(
    private val flow: Flow<Boolean>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(BooleanMapCollector(collector))
    }
}
