/*
 * Adapts the view model's applySelectedModel into a callback that takes a model id.
 */
package com.belmevo.app.ui.cursor

internal class ApplySelectedModel(
    private val viewModel: CursorConnectionViewModel
) : (String) -> Unit {
    override operator fun invoke(modelId: String) {
        viewModel.applySelectedModel(modelId)
    }
}
