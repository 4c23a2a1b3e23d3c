/*
 * Deletes a chat session by delegating to ChatViewModel and passing back its nullable result.
 */
package com.belmevo.app.ui.chat

suspend fun deleteSession(viewModel: ChatViewModel, sessionId: String): String? =
    viewModel.deleteChatSession(sessionId)
