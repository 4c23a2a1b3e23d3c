/*
 * Maps each incoming string to true when it equals "computer" and passes it downstream.
 */
package com.belmevo.app.ui.computer

import kotlinx.coroutines.flow.FlowCollector

internal class ComputerFilterCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        downstream.emit(value == "computer")
    }
}
