/*
 * Forwards a string to the chat view model's completeMfaSignIn and returns its Result unchanged.
 */
package com.belmevo.app

import com.belmevo.app.ui.chat.ChatViewModel

internal class CompleteMfaSignInRef1(
    private val viewModel: ChatViewModel,
) {
    suspend operator fun invoke(p0: String): Result<Unit> {
        return viewModel.completeMfaSignIn(p0)
    }
}
