/*
 * For each Unit emitted, calls the delivery's resumeWaiting once, so every emission of the flow
 * triggers one resume.
 */
package com.belmevo.app.ui.cursor

import kotlinx.coroutines.flow.FlowCollector

internal class ResumeWaitingCollector<T>(private val delivery: CursorReliableDelivery) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        delivery.resumeWaiting()
    }
}
