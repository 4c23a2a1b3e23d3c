/*
 * Suspending callback that forces a view-model refresh and returns the Boolean it waits for.
 */
package com.belmevo.app.ui.cursor

internal class ForceRefresh(
    private val viewModel: CursorConnectionViewModel
) : suspend () -> Boolean {
    override suspend operator fun invoke(): Boolean {
        return viewModel.forceRefreshAndWait()
    }
}
