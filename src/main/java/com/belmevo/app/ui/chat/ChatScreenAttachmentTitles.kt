/*
 * Acts as a state producer that sets the produced map once from the view model's conversation
 * attachment titles.
 */
package com.belmevo.app.ui.chat

import androidx.compose.runtime.ProduceStateScope

internal class ChatScreenAttachmentTitles(
    private val viewModel: ChatViewModel
) : suspend (ProduceStateScope<Map<String, String>>) -> Unit {
    override suspend fun invoke(scope: ProduceStateScope<Map<String, String>>) {
        // Sets a single value and returns, with no later updates.
        scope.value = viewModel.conversationAttachmentTitles()
    }
}
