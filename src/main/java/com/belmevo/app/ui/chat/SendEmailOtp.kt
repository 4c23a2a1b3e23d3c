/*
 * Asks vm.auth to send an email one-time code, forwarding the signup flag, and passes its Result,
 * success or failure, straight to onResult.
 */
package com.belmevo.app.ui.chat

import kotlin.Result

// ---------------------------------------------------------------------------
// Email OTP
// ---------------------------------------------------------------------------

internal suspend fun sendEmailOtp(
    onResult: (Result<Unit>) -> Unit,
    email: String,
    signup: Boolean,
    vm: ChatViewModel,
) {
    onResult(vm.auth.sendEmailOtp(email, signup))
}
