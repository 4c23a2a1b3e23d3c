/*
 * Wraps ChatViewModel.signUp as a three-argument function value, passing both strings and the
 * result callback straight through in order.
 */
package com.belmevo.app

import com.belmevo.app.ui.chat.ChatViewModel

internal class ChatSignUpReference(
    private val viewModel: ChatViewModel,
) : (String, String, (Result<String>) -> Unit) -> Unit {
    override fun invoke(p1: String, p2: String, p3: (Result<String>) -> Unit) {
        viewModel.signUp(p1, p2, p3)
    }
}
