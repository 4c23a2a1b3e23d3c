/*
 * Lifecycle of a password form submission; Failed must carry text, while Done's text may be null.
 */
package com.belmevo.app.ui.settings

sealed interface PasswordFormStatus {
    data object Idle : PasswordFormStatus
    data object Submitting : PasswordFormStatus
    data class Failed(val message: String) : PasswordFormStatus
    data class Done(val message: String?) : PasswordFormStatus
}
