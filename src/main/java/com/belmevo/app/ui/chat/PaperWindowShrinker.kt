/*
 * Function value that passes a window id and an optional story id to the view model's paper window
 * shrink call.
 */
package com.belmevo.app.ui.chat

internal class PaperWindowShrinker(
    private val viewModel: ChatViewModel
) : (String, String?) -> Unit {
    override fun invoke(windowId: String, storyId: String?) {
        viewModel.shrinkPaperWindow(windowId, storyId)
    }
}
