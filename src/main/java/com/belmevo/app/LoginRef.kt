/*
 * Forwards two strings and a result callback to the chat view model's login, with nothing added.
 */
package com.belmevo.app

import com.belmevo.app.ui.chat.ChatViewModel

internal class LoginRef(
    private val viewModel: ChatViewModel,
) {
    operator fun invoke(p0: String, p1: String, p2: (Result<String>) -> Unit) {
        viewModel.login(p0, p1, p2)
    }
}
