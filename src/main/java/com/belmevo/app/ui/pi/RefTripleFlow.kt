/*
 * Turns a state flow into (device id, ref, user id) triples; each collect subscribes to the source
 * through a new RefTripleCollector.
 */
package com.belmevo.app.ui.pi

import kotlinx.coroutines.flow.Flow

internal class RefTripleFlow(
    private val source: Flow<PiState>,
    private val store: PiStore
) : Flow<Triple<String, PiSessionRef?, String?>> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Triple<String, PiSessionRef?, String?>>) {
        source.collect(RefTripleCollector(collector, store))
    }
}
