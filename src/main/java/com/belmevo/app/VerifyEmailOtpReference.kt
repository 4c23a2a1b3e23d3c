/*
 * Wraps ChatViewModel.verifyEmailOtp as a function value, passing both strings and the
 * Result<String> callback through unchanged.
 */
package com.belmevo.app

import com.belmevo.app.ui.chat.ChatViewModel

internal class VerifyEmailOtpReference(
    private val viewModel: ChatViewModel,
) : (String, String, (Result<String>) -> Unit) -> Unit {
    override fun invoke(p1: String, p2: String, p3: (Result<String>) -> Unit) {
        viewModel.verifyEmailOtp(p1, p2, p3)
    }
}
