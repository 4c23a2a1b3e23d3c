/*
 * Sets the given prompt flag to true each time the view model's bind prompt stream emits; this
 * code never clears it.
 */
package com.belmevo.app.ui.chat

import androidx.compose.runtime.MutableState

internal suspend fun collectBindPrompt(
    viewModel: ChatViewModel,
    bindPromptState: MutableState<Boolean>
) {
    viewModel.showBindPrompt.collect {
        bindPromptState.value = true
    }
}
