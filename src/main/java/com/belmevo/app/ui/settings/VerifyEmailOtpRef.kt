/*
 * Passes email, token and callback to ChatViewModel's verifyEmailOtp; the callback receives a
 * Result<String>.
 */
package com.belmevo.app.ui.settings

import com.belmevo.app.ui.chat.ChatViewModel

// Helper: verify email otp
private fun ChatViewModel.verifyEmailOtp(email: String, token: String, callback: (Result<String>) -> Unit) {
    verifyEmailOtp(email, token, callback)
}
