/*
 * Delegates history page loading to the view model and passes back its Boolean result.
 */
package com.belmevo.app.ui.cc

internal suspend fun loadHistoryPageFrom(
    viewModel: CCSessionViewModel,
): Boolean = viewModel.loadHistoryPage()
