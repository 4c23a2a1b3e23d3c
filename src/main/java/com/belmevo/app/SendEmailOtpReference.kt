/*
 * Wraps ChatViewModel.sendEmailOtp as a function value, forwarding the String, the Boolean and the
 * Result<Unit> callback in order.
 */
package com.belmevo.app

import com.belmevo.app.ui.chat.ChatViewModel

internal class SendEmailOtpReference(
    private val viewModel: ChatViewModel,
) : (String, Boolean, (Result<Unit>) -> Unit) -> Unit {
    override fun invoke(p1: String, p2: Boolean, p3: (Result<Unit>) -> Unit) {
        viewModel.sendEmailOtp(p1, p2, p3)
    }
}
