/*
 * Suspend callback that returns the view model's older cloud history load result.
 */
package com.belmevo.app.ui.chat

internal class HistoryLoaderAction(
    private val viewModel: ChatViewModel
) : suspend () -> Boolean {
    override suspend fun invoke(): Boolean = viewModel.loadOlderCloudHistory()
}
