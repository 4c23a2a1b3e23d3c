/*
 * Each emission retries whichever load failed, checking the history loader first; if neither the
 * history load nor the older page failed, it does nothing.
 */
package com.belmevo.app.ui.cc

import com.belmevo.app.ui.chat.PaperHistoryLoader
import kotlinx.coroutines.flow.FlowCollector

// CCSessionBody 的重试回调：历史加载失败时重试历史加载，
// 否则在更早一页加载失败时重新加载更早一页。
internal class CCSessionHistoryRetry(
    private val historyLoader: PaperHistoryLoader,
    private val viewModel: CCSessionViewModel,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        if (historyLoader.failed) historyLoader.retry()
        else if (viewModel.olderPageFailed.value) viewModel.loadEarlier()
    }
}
