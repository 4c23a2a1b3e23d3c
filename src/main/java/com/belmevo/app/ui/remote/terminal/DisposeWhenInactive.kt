/*
 * Collects a Boolean flow and disposes the terminal controller every time a false value arrives.
 */
package com.belmevo.app.ui.remote.terminal

import kotlinx.coroutines.flow.FlowCollector

class DisposeWhenInactive(private val controller: TerminalController) : FlowCollector<Boolean> {
    override suspend fun emit(active: Boolean) {
        if (!active) controller.dispose()
    }
}
