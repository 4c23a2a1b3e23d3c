/*
 * Suspends on the view model's history-page load and returns its Boolean unchanged.
 */
package com.belmevo.app.ui.grok

suspend fun loadHistoryPage(viewModel: GrokChatViewModel): Boolean = viewModel.loadHistoryPage()
