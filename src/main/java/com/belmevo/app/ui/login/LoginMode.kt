/*
 * Private string constants matching LoginFormPolicy's mode values.
 */
package com.belmevo.app.ui.login

private object LoginMode {
    const val OTP = "otp"
    const val PASSWORD = "password"
}
