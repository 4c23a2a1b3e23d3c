/*
 * Asks the view model to locate a stored prompt by id. If that fails, it moves the paper to the
 * oldest stored entry and returns false.
 */
package com.belmevo.app.ui.chat

import androidx.compose.foundation.layout.BoxScope

internal class LocateStoredPromptAction(
    private val viewModel: ChatViewModel,
    private val boxScope: BoxScope
) : suspend (String) -> Boolean {
    override suspend fun invoke(promptId: String): Boolean {
        if (viewModel.locateStoredPrompt(promptId)) return true
        viewModel.movePaperToOldestStored()
        return false
    }
}
