/*
 * Suspending callback that passes prompt text and image strings to the view model's send and
 * returns its result.
 */
package com.belmevo.app.ui.cursor

internal class SendPrompt(
    private val viewModel: CursorConnectionViewModel
) : suspend (String, List<String>) -> Boolean {
    override suspend operator fun invoke(
        text: String,
        images: List<String>
    ): Boolean {
        return viewModel.send(text, images)
    }
}
