/*
 * Suspend callback that returns the view model's older cloud prompt lookup unchanged.
 */
package com.belmevo.app.ui.chat

internal class OlderCloudPromptLookup(
    private val viewModel: ChatViewModel
) : suspend () -> QuanemexCloudPromptLookup {
    override suspend fun invoke(): QuanemexCloudPromptLookup = viewModel.lookupOlderCloudPrompt()
}
