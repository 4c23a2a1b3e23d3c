/*
 * Function object that hands the chat message it is called with to the view model's retrySend.
 */
package com.belmevo.app.ui.home

import com.belmevo.app.data.model.ChatMessage

internal class ChatMessageRetry(
    private val viewModel: HomeViewModel
) : (ChatMessage) -> Unit {
    override fun invoke(it: ChatMessage) {
        viewModel.retrySend(it)
    }
}
