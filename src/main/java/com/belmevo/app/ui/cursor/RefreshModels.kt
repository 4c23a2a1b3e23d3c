/*
 * Runs the view model's suspending refreshModels, so run must be called from a coroutine.
 */
package com.belmevo.app.ui.cursor

internal class RefreshModels(
    private val viewModel: CursorConnectionViewModel
) {
    suspend fun run() {
        viewModel.refreshModels()
    }
}
