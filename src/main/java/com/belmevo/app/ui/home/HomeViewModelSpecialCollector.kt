/*
 * Reduces each emitted map to true when any value, read as a Number, exceeds zero.
 */
package com.belmevo.app.ui.home

import kotlinx.coroutines.flow.FlowCollector

internal class HomeViewModelSpecialCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Map<*, *>> {
    override suspend fun emit(value: Map<*, *>) {
        // An empty map emits false, and a value that is not a Number throws ClassCastException.
        collector.emit(value.values.any { (it as Number).toInt() > 0 })
    }
}
