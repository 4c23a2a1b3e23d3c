package com.belmevo.app.ui.settings

/**
 * Pure 2FA code helpers.
 */
object TwoFactorCode {
    /** Strip everything but digits and cap at the 6-char OTP length. */
    fun digits(raw: String): String = raw.filter { it in '0'..'9' }.take(6)

    /** Only a fully-formed 6-digit code may be submitted for verification. */
    fun isComplete(code: String): Boolean = code.length == 6 && code.all { it in '0'..'9' }
}
