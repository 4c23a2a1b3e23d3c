/*
 * Calls store.loadEarlier each time true is emitted and ignores every false value.
 */
package com.belmevo.app.ui.pi

import kotlinx.coroutines.flow.FlowCollector

private class PiScreenLoadEarlierCollector(
    private val store: PiStore
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) store.loadEarlier()
    }
}
