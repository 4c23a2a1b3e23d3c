/*
 * Holds the login screen's Compose-observable form state and guards requests with attempt tokens.
 * A caller takes an Attempt from begin, which returns null while a request is loading, and hands
 * it back to finish. Because reset bumps the counter, an attempt started before a reset fails the
 * id check in finish and cannot clear isLoading for the fresh form.
 */
package com.belmevo.app.ui.login

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import kotlin.jvm.JvmInline

class LoginFormViewModel : ViewModel() {
    @JvmInline
    value class Attempt(val id: Long)

    private var current = 0L

    var isLoading by mutableStateOf(false)
        private set
    var loginMode by mutableStateOf(LoginFormPolicy.MODE_OTP)
    var email by mutableStateOf("")
    var password by mutableStateOf("")
    var confirmPassword by mutableStateOf("")
    var isSignUp by mutableStateOf(false)
    var otpSent by mutableStateOf(false)
    var otpCode by mutableStateOf("")
    var signupCodeEmail by mutableStateOf<String?>(null)
    var successMessage by mutableStateOf<String?>(null)
    var localError by mutableStateOf<String?>(null)
    var showForgotDialog by mutableStateOf(false)
    var resetMessage by mutableStateOf<String?>(null)
    /**
     * Time in ms after which a resend is allowed. 0 means right away, and
     * LoginFormPolicy.resendSecondsLeft turns it into a countdown.
     */
    var resendAvailableAt by mutableStateOf(0L)

    fun begin(): Attempt? {
        if (isLoading) return null
        current += 1L
        isLoading = true
        localError = null
        return Attempt(current)
    }

    fun finish(attempt: Attempt): Boolean {
        // False marks a stale attempt, one made before the last reset.
        if (attempt.id != current) return false
        isLoading = false
        return true
    }

    fun reset() {
        current += 1L
        isLoading = false
        loginMode = LoginFormPolicy.MODE_OTP
        email = ""
        password = ""
        confirmPassword = ""
        isSignUp = false
        otpSent = false
        otpCode = ""
        signupCodeEmail = null
        successMessage = null
        localError = null
        showForgotDialog = false
        resetMessage = null
        resendAvailableAt = 0L
    }
}
