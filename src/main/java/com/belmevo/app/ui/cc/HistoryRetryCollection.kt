/*
 * Feeds each history retry request from the view model into a retry handler built with the history
 * loader.
 */
package com.belmevo.app.ui.cc

import com.belmevo.app.ui.chat.PaperHistoryLoader

internal suspend fun collectHistoryRetryRequests(
    viewModel: CCSessionViewModel,
    historyLoader: PaperHistoryLoader,
) {
    viewModel.historyRetryRequests.collect(CCSessionHistoryRetry(historyLoader, viewModel))
}
