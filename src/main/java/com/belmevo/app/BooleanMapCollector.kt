/*
 * Passes every Boolean it receives straight on to the wrapped collector, unchanged.
 */
package com.belmevo.app

import kotlinx.coroutines.flow.FlowCollector

internal class BooleanMapCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        collector.emit(value)
    }
}
