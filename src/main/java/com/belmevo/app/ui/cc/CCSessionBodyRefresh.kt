/*
 * Each emission runs a manual refresh and reports LOADING, then SUCCESS or FAILURE depending on
 * the result, then IDLE.
 */
package com.belmevo.app.ui.cc

import androidx.compose.runtime.State
import com.belmevo.app.ui.chat.RefreshState
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

// CCSessionBody 的手动刷新回调：上报刷新状态，结束后复位为 IDLE。
internal class CCSessionBodyRefresh(
    private val viewModel: CCSessionViewModel,
    private val reportRefresh: State<(RefreshState) -> Unit>,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        try {
            reportRefresh.value(RefreshState.LOADING)
            val ok = viewModel.manualRefresh()
            reportRefresh.value(if (ok) RefreshState.SUCCESS else RefreshState.FAILURE)
            // Keeps the result state visible for 1.8 seconds before resetting.
            delay(1800)
        } finally {
            // Because this runs in finally, IDLE is reported even on cancellation or an exception.
            reportRefresh.value(RefreshState.IDLE)
        }
    }
}
