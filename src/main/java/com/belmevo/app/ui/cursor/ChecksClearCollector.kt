/*
 * Each emitted Long is ignored as a value and acts only as a signal: it cancels every check job
 * the delivery holds, then empties that map.
 */
package com.belmevo.app.ui.cursor

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector

internal class ChecksClearCollector<T>(private val delivery: CursorReliableDelivery) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        // Cancelling and clearing run under one lock on the map. Code that locks the same map
        // therefore never sees a cancelled job still stored there.
        synchronized(delivery.checks) {
            for (job in delivery.checks.values) {
                job.cancel()
            }
            delivery.checks.clear()
        }
    }
}
