/*
 * Tracks a loading flag and an error message for a set-password screen and submits the new
 * password through SupabaseAuth. submit refuses to run while a request is pending or no user is
 * signed in, then calls setAppPassword in viewModelScope. On success it dismisses the password
 * prompt, and on failure PasswordFormPolicy turns the error into a message.
 */
package com.belmevo.app.ui.login

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.remote.SupabaseAuth
import com.belmevo.app.ui.settings.PasswordFormPolicy
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.launch

@HiltViewModel
class SetPasswordViewModel @Inject constructor(
    val auth: SupabaseAuth,
) : ViewModel() {
    var loading by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set

    fun clearError() { error = null }

    fun submit(password: String) {
        if (loading) return
        val capturedUid = auth.getCurrentUserId() ?: return
        // Nothing is submitted when there is no signed-in user, and loading stays false.
        loading = true
        error = null
        viewModelScope.launch {
            val result = auth.setAppPassword(password)
            // Loading is cleared before the user check, so the screen also leaves its loading
            // state when the result is discarded.
            loading = false
            // Ignore the result if the signed-in user changed while the request was running
            if (auth.getCurrentUserId() != capturedUid) return@launch
            result.onSuccess { auth.dismissPasswordPrompt() }
                .onFailure { error = PasswordFormPolicy.setFailureMessage(it) }
        }
    }
}
