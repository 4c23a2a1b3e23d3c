/*
 * Pure login-form rules: loose input checks, mapping errors to messages, and the resend countdown.
 * Password errors prefer the server's own 4xx text, and every other error goes through
 * requestFailureMessage and LoginOtpFailure.
 */
package com.belmevo.app.ui.login

import com.belmevo.app.data.remote.AuthHttpException
import com.belmevo.app.util.L10n
import java.io.InterruptedIOException

internal object LoginFormPolicy {
    const val MODE_OTP = "otp"
    const val MODE_PASSWORD = "password"
    const val RESEND_COOLDOWN_MS = 60_000L

    fun isValidEmail(value: String): Boolean {
        val email = value.trim()
        return '@' in email && '.' in email && email.length >= 5
    }

    fun canSignUp(email: String, password: String, confirm: String): Boolean =
        isValidEmail(email) &&
            password.length >= 8 &&
            confirm.isNotBlank() &&
            password == confirm

    fun requestFailureMessage(error: Throwable, verifying: Boolean): String =
        if (error is InterruptedIOException) {
            L10n.authTimedOut
        } else {
            LoginOtpFailure.from(error, verifying).message
        }

    fun passwordFailureMessage(error: Throwable): String =
        if (error is AuthHttpException && error.status in 400..499 && error.status != 429) {
            error.message ?: L10n.loginServiceUnavailable
        } else {
            requestFailureMessage(error, verifying = false)
        }

    fun resendSecondsLeft(availableAt: Long, now: Long): Int =
        if (availableAt <= now) 0 else ((availableAt - now + 999L) / 1_000L).toInt()
}
