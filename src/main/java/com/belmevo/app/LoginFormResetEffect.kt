/*
 * Suspending effect that clears the login form, but only once the user is logged in.
 */
package com.belmevo.app

import androidx.compose.runtime.State
import com.belmevo.app.ui.login.LoginFormViewModel
import kotlinx.coroutines.CoroutineScope

internal class LoginFormResetEffect(
    private val loginForm: LoginFormViewModel,
    private val isLoggedIn: State<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The State is read when the effect runs, so its value at construction does not matter.
        if (isLoggedIn.value) {
            loginForm.reset()
        }
    }
}
