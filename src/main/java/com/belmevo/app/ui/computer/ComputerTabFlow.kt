/*
 * Wraps a string flow so collectors receive, per element, whether it equals "computer".
 */
package com.belmevo.app.ui.computer

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ComputerTabFlow(
    private val source: Flow<String>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(ComputerFilterCollector(collector))
    }
}
