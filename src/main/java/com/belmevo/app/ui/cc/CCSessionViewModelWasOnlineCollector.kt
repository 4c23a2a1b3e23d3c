/*
 * Watches a stream of online flags and calls resumeWaiting each time the flag changes from false
 * to true.
 */
package com.belmevo.app.ui.cc

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

private class CCSessionViewModelWasOnlineCollector(
    private val wasOnline: Ref.BooleanRef,
    private val model: CCSessionViewModel
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value && !wasOnline.element) model.resumeWaiting()
        // Saved after the check, so repeated true values do not resume again.
        wasOnline.element = value
    }
}
