/*
 * Forwards email, upsert flag and callback to ChatViewModel's sendEmailOtp, which reports a
 * Result<Unit>.
 */
package com.belmevo.app.ui.settings

import com.belmevo.app.ui.chat.ChatViewModel

// Helper: send email otp
private fun ChatViewModel.sendEmailOtp(email: String, upsert: Boolean, callback: (Result<Unit>) -> Unit) {
    sendEmailOtp(email, upsert, callback)
}
