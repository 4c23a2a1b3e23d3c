/*
 * Calls the view model's requestInteractive once for each Unit signal the flow emits.
 */
package com.belmevo.app.ui.home

import kotlinx.coroutines.flow.FlowCollector

internal class RequestInteractiveCollector<T>(private val model: HomeViewModel) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        model.requestInteractive()
    }

}
