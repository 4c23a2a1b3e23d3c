/*
 * Collects pairs of scrolling and can-scroll-forward flags to keep a shared follow-latest flag up
 * to date.
 */
package com.belmevo.app.ui.pi

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.flow.FlowCollector

private class PiScreenFollowLatestCollector(
    private val followLatest: MutableState<Boolean>
) : FlowCollector<Pair<Boolean, Boolean>> {
    override suspend fun emit(value: Pair<Boolean, Boolean>) {
        val (scrolling, canScrollForward) = value
        // Only emissions made while scrolling change the flag: it becomes true when the list can
        // no longer scroll forward, and false otherwise.
        if (scrolling) followLatest.value = !canScrollForward
    }
}
